// Stands in for PJSIP's Java binding: library shutdown flags.
package org.pjsip.pjsua2;

public enum pjsua_destroy_flag {
	PJSUA_DESTROY_NO_NETWORK;

	public int swigValue() { return 1 << ordinal(); }
}
