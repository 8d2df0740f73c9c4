// Stands in for PJSIP's Java binding: SIP status codes.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
	PJSIP_SC_RINGING(180, "Ringing"),
	PJSIP_SC_OK(200, "OK"),
	PJSIP_SC_ACCEPTED(202, "Accepted"),
	PJSIP_SC_NOT_FOUND(404, "Not Found"),
	PJSIP_SC_REQUEST_TIMEOUT(408, "Request Timeout"),
	PJSIP_SC_GONE(410, "Gone"),
	PJSIP_SC_BUSY_HERE(486, "Busy Here"),
	PJSIP_SC_DECLINE(603, "Decline"),
	PJSIP_SC_DOES_NOT_EXIST_ANYWHERE(604, "Does Not Exist Anywhere");

	private final int value;
	final String reason;

	pjsip_status_code(int value, String reason) {
		this.value = value;
		this.reason = reason;
	}

	public int swigValue() { return value; }
}
