// Stands in for PJSIP's Java binding: message peer.
package org.pjsip.pjsua2;

public class Buddy {
	private Account account;
	private String uri;

	public void create(Account acc, BuddyConfig cfg) throws Exception {
		account = acc;
		uri = cfg.getUri();
	}

	/** Delivers to the registered target at once; the sender hears the status later, as from a network. */
	public void sendInstantMessage(SendInstantMessageParam prm) throws Exception {
		if (account == null) throw new Exception("Buddy not created");
		final Account from = account;
		String body = prm.getContent();
		Account to = Switch.accounts.get(Switch.user(uri));
		pjsip_status_code code = to == null ? pjsip_status_code.PJSIP_SC_NOT_FOUND : pjsip_status_code.PJSIP_SC_OK;
		Switch.log("MESSAGE " + from.uri + " to " + uri + ": " + code.swigValue() + " " + code.reason);
		if (to != null) to.onInstantMessage(new OnInstantMessageParam(from.uri, uri, from.uri, body, "text/plain"));
		final OnInstantMessageStatusParam status = new OnInstantMessageStatusParam(code, uri, body);
		Switch.later(() -> from.onInstantMessageStatus(status));
	}

	public void delete() {
		account = null;
	}

	public void onBuddyState() {}
}
