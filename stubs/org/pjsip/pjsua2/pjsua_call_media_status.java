// Stands in for PJSIP's Java binding: call media states.
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
	PJSUA_CALL_MEDIA_ACTIVE, PJSUA_CALL_MEDIA_REMOTE_HOLD;

	public int swigValue() { return ordinal(); }
}
