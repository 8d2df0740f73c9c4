// Stands in for PJSIP's Java binding: callback parameter.
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
	private final int callId;

	OnIncomingCallParam(int callId) { this.callId = callId; }

	public int getCallId() { return callId; }
}
