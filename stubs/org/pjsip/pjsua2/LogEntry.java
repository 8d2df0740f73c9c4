// Stands in for PJSIP's Java binding: one log line.
package org.pjsip.pjsua2;

public class LogEntry {
	private final int level;
	private final String msg;

	LogEntry(int level, String msg) {
		this.level = level;
		this.msg = msg;
	}

	public int getLevel() { return level; }
	public String getMsg() { return msg; }
}
