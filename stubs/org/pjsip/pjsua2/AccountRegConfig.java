// Stands in for PJSIP's Java binding: registration settings.
package org.pjsip.pjsua2;

public class AccountRegConfig {
	private String registrarUri;
	private long firstRetryIntervalSec, randomRetryIntervalSec, retryIntervalSec, timeoutSec;

	public void setRegistrarUri(String v) { registrarUri = v; }
	/**
	 * The retry intervals are never read here, so nothing retries a registration, unlike PJSIP.
	 */
	public void setFirstRetryIntervalSec(long v) { firstRetryIntervalSec = v; }
	public void setRandomRetryIntervalSec(long v) { randomRetryIntervalSec = v; }
	public void setRetryIntervalSec(long v) { retryIntervalSec = v; }
	public long getTimeoutSec() { return timeoutSec; }
	public void setTimeoutSec(long v) { timeoutSec = v; }
}
