// Stands in for PJSIP's Java binding: account settings.
package org.pjsip.pjsua2;

/**
 * Holds only these settings, with no setters, unlike pjsua2's AccountConfig.
 */
public class AccountConfig {
	private final AccountRegConfig regConfig = new AccountRegConfig();
	private final AccountNatConfig natConfig = new AccountNatConfig();
	private final AccountSipConfig sipConfig = new AccountSipConfig();
	private final AccountMediaConfig mediaConfig = new AccountMediaConfig();
	private String idUri;

	public String getIdUri() { return idUri; }
	public void setIdUri(String v) { idUri = v; }
	public AccountRegConfig getRegConfig() { return regConfig; }
	public AccountNatConfig getNatConfig() { return natConfig; }
	public AccountSipConfig getSipConfig() { return sipConfig; }
	public AccountMediaConfig getMediaConfig() { return mediaConfig; }
}
