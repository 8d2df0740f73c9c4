// Stands in for PJSIP's Java binding: transport settings.
package org.pjsip.pjsua2;

public class TransportConfig {
	private final TlsConfig tlsConfig = new TlsConfig();
	private String boundAddress;

	public void setBoundAddress(String v) { boundAddress = v; }
	public TlsConfig getTlsConfig() { return tlsConfig; }
}
