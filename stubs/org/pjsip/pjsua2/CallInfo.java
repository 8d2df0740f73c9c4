// Stands in for PJSIP's Java binding: a snapshot of one side of a call.
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.pjsip_inv_state.*;

public class CallInfo {
	private final pjsip_inv_state state;
	private final pjsip_role_e role;
	private final String remoteUri, lastReason;
	private final TimeVal connectDuration;
	private final CallMediaInfoVector media = new CallMediaInfoVector();

	CallInfo(Switch.Leg l) {
		state = l.state;
		role = l.role;
		remoteUri = l.remoteUri;
		lastReason = l.reason;
		connectDuration = new TimeVal(l.confirmed == 0 ? 0 : ((l.ended > 0 ? l.ended : System.currentTimeMillis()) - l.confirmed) / 1000);
		if (state == PJSIP_INV_STATE_CONFIRMED)
			media.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO, pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
	}

	public pjsip_inv_state getState() { return state; }
	public String getStateText() { return state.name().substring("PJSIP_INV_STATE_".length()); }
	public pjsip_role_e getRole() { return role; }
	public String getRemoteUri() { return remoteUri; }
	public String getLastReason() { return lastReason; }
	public TimeVal getConnectDuration() { return connectDuration; }
	public CallMediaInfoVector getMedia() { return media; }
}
