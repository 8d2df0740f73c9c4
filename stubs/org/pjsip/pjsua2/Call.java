// Stands in for PJSIP's Java binding: one side of a call through the switch.
package org.pjsip.pjsua2;

import static org.pjsip.pjsua2.pjsip_inv_state.*;
import static org.pjsip.pjsua2.pjsip_role_e.*;
import static org.pjsip.pjsua2.pjsip_status_code.*;

public class Call {
	private final Account account;
	private Switch.Leg leg;

	/** A negative id makes a new outgoing call; an id from OnIncomingCallParam binds to that incoming call. */
	public Call(Account acc, int call_id) {
		account = acc;
		leg = call_id < 0 ? null : Switch.legs.get(call_id);
		if (leg != null) leg.call = this;
	}

	public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
		String user = Switch.user(dst_uri);
		if (leg != null || user == null) throw new Exception("Cannot call " + dst_uri);
		Account to = Switch.accounts.get(user);
		leg = new Switch.Leg(PJSIP_ROLE_UAC, PJSIP_INV_STATE_CALLING, to == null ? dst_uri : to.uri, this);
		Switch.log("Call " + leg.id + " CALLING: " + account.uri + " to " + dst_uri);
		if (to != null) {
			leg.peer = new Switch.Leg(PJSIP_ROLE_UAS, PJSIP_INV_STATE_INCOMING, account.uri, null);
			leg.peer.peer = leg;
		}
		onCallState(new OnCallStateParam());
		final Switch.Leg l = leg;
		if (to != null) to.onIncomingCall(new OnIncomingCallParam(l.peer.id));
		else Switch.later(() -> Switch.change(l, PJSIP_INV_STATE_DISCONNECTED, PJSIP_SC_NOT_FOUND));
	}

	/** 1xx rings both sides (EARLY), 2xx connects them (CONFIRMED), anything else ends the call. */
	public void answer(CallOpParam prm) throws Exception {
		if (leg == null || leg.role != PJSIP_ROLE_UAS || leg.state.compareTo(PJSIP_INV_STATE_CONFIRMED) >= 0)
			throw new Exception("Not an unanswered incoming call");
		pjsip_status_code code = prm.getStatusCode();
		int v = code.swigValue();
		Switch.change(leg, v < 200 ? PJSIP_INV_STATE_EARLY : v < 300 ? PJSIP_INV_STATE_CONFIRMED
				: PJSIP_INV_STATE_DISCONNECTED, code);
	}

	public void hangup(CallOpParam prm) throws Exception {
		if (leg == null) throw new Exception("No call to hang up");
		pjsip_status_code code = prm.getStatusCode();
		Switch.change(leg, PJSIP_INV_STATE_DISCONNECTED, code == null ? PJSIP_SC_DECLINE : code);
	}

	public CallInfo getInfo() throws Exception {
		if (leg == null) throw new Exception("Call not made");
		return new CallInfo(leg);
	}

	public Media getMedia(int med_idx) {
		return leg == null ? null : leg.media;
	}

	/** Stops callbacks to this object; the call itself is left as it is. */
	public void delete() {
		if (leg != null && leg.call == this) leg.call = null;
	}

	public void onCallState(OnCallStateParam prm) {}
	public void onCallMediaState(OnCallMediaStateParam prm) {}
}
