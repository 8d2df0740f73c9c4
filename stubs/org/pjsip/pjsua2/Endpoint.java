// Stands in for PJSIP's Java binding: library instance; its start sets the echo canceller as configured.
package org.pjsip.pjsua2;

import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

public class Endpoint {
	private final AudDevManager audDevManager = new AudDevManager();
	private LogWriter writer;
	private int transports;

	public void libCreate() {}

	public void libInit(EpConfig cfg) {
		writer = cfg.getLogConfig().getWriter();
		Switch.writer = writer;
		audDevManager.setEcOptions(cfg.getMedConfig().ecTailLen, cfg.getMedConfig().ecOptions);
	}

	public void libStart() {}

	public void libDestroy() {
		if (Switch.writer == writer) Switch.writer = null;
		writer = null;
	}

	public void libDestroy(int flags) { libDestroy(); }

	public void delete() { libDestroy(); }

	/**
	 * Opens no socket and only hands out ids 0, 1, 2 in turn, whereas PJSIP creates a listening
	 * SIP transport.
	 */
	public int transportCreate(pjsip_transport_type_e type, TransportConfig cfg) { return transports++; }

	public void codecSetPriority(String codecId, short priority) {}

	public AudDevManager audDevManager() { return audDevManager; }

	/** The cipher suites this JVM supports. */
	public List<String> utilSslGetAvailableCiphers() throws Exception {
		return Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getCipherSuites());
	}
}
