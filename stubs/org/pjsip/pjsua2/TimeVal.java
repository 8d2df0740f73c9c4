// Stands in for PJSIP's Java binding: a duration.
package org.pjsip.pjsua2;

public class TimeVal {
	private final long sec;

	TimeVal(long sec) { this.sec = sec; }

	public long getSec() { return sec; }
}
