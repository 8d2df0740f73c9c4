// Stands in for PJSIP's Java binding: buddy settings.
package org.pjsip.pjsua2;

public class BuddyConfig {
	private String uri;
	private boolean subscribe;

	public String getUri() { return uri; }
	public void setUri(String v) { uri = v; }
	public void setSubscribe(boolean v) { subscribe = v; }
}
