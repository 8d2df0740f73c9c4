// Stands in for PJSIP's Java binding: user agent settings.
package org.pjsip.pjsua2;

public class UaConfig {
	private String userAgent;
	private long maxCalls;

	public void setUserAgent(String v) { userAgent = v; }
	public void setMaxCalls(long v) { maxCalls = v; }
}
