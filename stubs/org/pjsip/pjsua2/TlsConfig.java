// Stands in for PJSIP's Java binding: TLS settings.
package org.pjsip.pjsua2;

public class TlsConfig {
	private pjsip_ssl_method method;
	private long msecTimeout;

	public void setMethod(pjsip_ssl_method v) { method = v; }
	public void setMsecTimeout(long v) { msecTimeout = v; }
}
