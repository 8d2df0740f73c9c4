// Stands in for PJSIP's Java binding: in-process switch routing by URI user part.
package org.pjsip.pjsua2;

import java.util.HashMap;
import java.util.Map;

import static org.pjsip.pjsua2.pjsip_inv_state.*;

final class Switch {
	static final Map<String, Account> accounts = new HashMap<>();
	static final Map<Integer, Leg> legs = new HashMap<>();
	static LogWriter writer;
	private static int nextId;

	/** One side of a call; the caller's and the callee's legs are each other's peer. */
	static final class Leg {
		final int id = nextId++;
		final pjsip_role_e role;
		final String remoteUri;
		final AudioMedia media = new AudioMedia();
		pjsip_inv_state state;
		String reason = "";
		long confirmed, ended;
		Call call;
		Leg peer;

		Leg(pjsip_role_e role, pjsip_inv_state state, String remoteUri, Call call) {
			this.role = role;
			this.state = state;
			this.remoteUri = remoteUri;
			this.call = call;
			media.leg = this;
			legs.put(id, this);
		}
	}

	/** The text between the first ':' and the '@', e.g. "alice" for "<sips:alice@host:5061>". */
	static String user(String uri) {
		int a = uri == null ? -1 : uri.indexOf(':'), b = a < 0 ? -1 : uri.indexOf('@');
		return b > a ? uri.substring(a + 1, b) : null;
	}

	static void log(String msg) {
		if (writer != null) writer.write(new LogEntry(4, msg));
	}

	/** Runs r later on this thread's Looper when it has one, else right away. */
	static void later(Runnable r) {
		android.os.Looper looper = android.os.Looper.myLooper();
		if (looper != null) new android.os.Handler(looper).post(r);
		else r.run();
	}

	/** Moves both legs of a call to a state and tells each side's Call. */
	static void change(Leg leg, pjsip_inv_state state, pjsip_status_code code) {
		if (leg.state == PJSIP_INV_STATE_DISCONNECTED) return;
		long now = System.currentTimeMillis();
		Leg[] both = { leg, leg.peer };
		for (Leg l : both) {
			if (l == null) continue;
			l.state = state;
			l.reason = code.reason;
			if (state == PJSIP_INV_STATE_CONFIRMED) l.confirmed = now;
			if (state == PJSIP_INV_STATE_DISCONNECTED) {
				l.ended = now;
				legs.remove(l.id);
			}
		}
		log("Call " + (leg.role == pjsip_role_e.PJSIP_ROLE_UAC ? leg : leg.peer).id + " " + state + ": " + code.swigValue() + " " + code.reason);
		for (Leg l : both) {
			Call c = l == null ? null : l.call;
			if (c == null) continue;
			c.onCallState(new OnCallStateParam());
			if (state == PJSIP_INV_STATE_CONFIRMED && l.call == c) c.onCallMediaState(new OnCallMediaStateParam());
		}
	}
}
