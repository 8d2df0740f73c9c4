// Stands in for PJSIP's Java binding: SIP settings.
package org.pjsip.pjsua2;

public class AccountSipConfig {
	private String contactParams;

	public void setContactParams(String v) { contactParams = v; }
}
