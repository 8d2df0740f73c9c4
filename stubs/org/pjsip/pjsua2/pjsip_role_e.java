// Stands in for PJSIP's Java binding: call roles (UAC/UAS under two names each).
package org.pjsip.pjsua2;

public enum pjsip_role_e {
	PJSIP_ROLE_UAC, PJSIP_ROLE_UAS;

	public static final pjsip_role_e PJSIP_UAC_ROLE = PJSIP_ROLE_UAC;
	public static final pjsip_role_e PJSIP_UAS_ROLE = PJSIP_ROLE_UAS;

	public int swigValue() { return ordinal(); }
}
