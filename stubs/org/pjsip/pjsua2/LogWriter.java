// Stands in for PJSIP's Java binding: receives log entries.
package org.pjsip.pjsua2;

public class LogWriter {
	public void write(LogEntry entry) {}
}
