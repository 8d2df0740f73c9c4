// Stands in for PJSIP's Java binding: TLS versions.
package org.pjsip.pjsua2;

public enum pjsip_ssl_method {
	PJSIP_TLSV1_2_METHOD;

	public int swigValue() { return ordinal(); }
}
