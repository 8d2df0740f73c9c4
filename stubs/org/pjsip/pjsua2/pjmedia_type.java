// Stands in for PJSIP's Java binding: media types.
package org.pjsip.pjsua2;

public enum pjmedia_type {
	PJMEDIA_TYPE_AUDIO, PJMEDIA_TYPE_VIDEO;

	public int swigValue() { return ordinal(); }
}
