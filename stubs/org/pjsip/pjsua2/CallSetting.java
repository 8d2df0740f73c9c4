// Stands in for PJSIP's Java binding: call media options.
package org.pjsip.pjsua2;

public class CallSetting {
	private long videoCount = 1;

	public void setVideoCount(long v) { videoCount = v; }
}
