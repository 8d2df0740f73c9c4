package com.dravitia.scrambl3.data;

/**
 * Kind of VPN profile. Profiles here always use IKEv2 with a certificate.
 */
public enum VpnType {
	IKEV2_CERT
}
