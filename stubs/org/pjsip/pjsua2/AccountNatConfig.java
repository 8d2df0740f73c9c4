// Stands in for PJSIP's Java binding: NAT settings.
package org.pjsip.pjsua2;

public class AccountNatConfig {
	private int contactUseSrcPort;
	private long udpKaIntervalSec;

	public void setContactUseSrcPort(int v) { contactUseSrcPort = v; }
	public void setUdpKaIntervalSec(long v) { udpKaIntervalSec = v; }
}
