// Stands in for PJSIP's Java binding: account media settings.
package org.pjsip.pjsua2;

public class AccountMediaConfig {
	private final TransportConfig transportConfig = new TransportConfig();
	private pjmedia_srtp_use srtpUse;
	private int srtpSecureSignaling;

	public void setSrtpUse(pjmedia_srtp_use v) { srtpUse = v; }
	public void setSrtpSecureSignaling(int v) { srtpSecureSignaling = v; }
	public TransportConfig getTransportConfig() { return transportConfig; }
}
