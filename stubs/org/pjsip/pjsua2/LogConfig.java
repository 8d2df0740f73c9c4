// Stands in for PJSIP's Java binding: logging settings.
package org.pjsip.pjsua2;

public class LogConfig {
	private long level, consoleLevel;
	private long decor = pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue() | pj_log_decoration.PJ_LOG_HAS_CR.swigValue();
	private LogWriter writer;

	public void setLevel(long v) { level = v; }
	public void setConsoleLevel(long v) { consoleLevel = v; }
	public long getDecor() { return decor; }
	public void setDecor(long v) { decor = v; }
	public LogWriter getWriter() { return writer; }
	public void setWriter(LogWriter v) { writer = v; }
}
