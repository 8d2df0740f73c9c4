// Stands in for PJSIP's Java binding: SIP account, registered with the switch.
package org.pjsip.pjsua2;

public class Account {
	String uri;
	private long timeout;

	public void create(AccountConfig cfg) throws Exception {
		uri = cfg.getIdUri();
		timeout = cfg.getRegConfig().getTimeoutSec();
		setRegistration(true);
	}

	public void setRegistration(boolean renew) throws Exception {
		String user = Switch.user(uri);
		if (user == null) throw new Exception("Invalid account id URI " + uri);
		if (renew) {
			onRegStarted(new OnRegStartedParam());
			Switch.accounts.put(user, this);
		} else {
			Switch.accounts.remove(user, this);
		}
		Switch.log(uri + (renew ? " registered for " + timeout + " s" : " unregistered"));
		// This stub reports 200 at once, inside this call, while PJSIP reports registration state
		// later from its worker thread once the registrar answers.
		onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, renew ? timeout : 0));
	}

	public void delete() {
		Switch.accounts.remove(Switch.user(uri), this);
	}

	public void onIncomingCall(OnIncomingCallParam prm) {}
	public void onInstantMessage(OnInstantMessageParam prm) {}
	public void onInstantMessageStatus(OnInstantMessageStatusParam prm) {}
	public void onRegStarted(OnRegStartedParam prm) {}
	public void onRegState(OnRegStateParam prm) {}
	public void onTypingIndication(OnTypingIndicationParam prm) {}
}
