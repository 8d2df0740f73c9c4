// Stands in for PJSIP's Java binding: callback parameter.
package org.pjsip.pjsua2;

public class OnRegStateParam {
	private final pjsip_status_code code;
	private final long expiration;

	OnRegStateParam(pjsip_status_code code, long expiration) {
		this.code = code;
		this.expiration = expiration;
	}

	public pjsip_status_code getCode() { return code; }
	public String getReason() { return code.reason; }
	public long getExpiration() { return expiration; }
}
