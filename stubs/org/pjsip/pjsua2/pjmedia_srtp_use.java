// Stands in for PJSIP's Java binding: SRTP use.
package org.pjsip.pjsua2;

public enum pjmedia_srtp_use {
	PJMEDIA_SRTP_MANDATORY;

	public int swigValue() { return ordinal(); }
}
