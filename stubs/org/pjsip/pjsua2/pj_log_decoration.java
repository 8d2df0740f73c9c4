// Stands in for PJSIP's Java binding: log decoration flags.
package org.pjsip.pjsua2;

public enum pj_log_decoration {
	PJ_LOG_HAS_NEWLINE, PJ_LOG_HAS_CR;

	public int swigValue() { return 1 << ordinal(); }
}
