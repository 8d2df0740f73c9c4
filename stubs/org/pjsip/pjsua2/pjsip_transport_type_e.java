// Stands in for PJSIP's Java binding: transport types.
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
	PJSIP_TRANSPORT_TLS;

	public int swigValue() { return ordinal(); }
}
