// Stands in for PJSIP's Java binding: callback parameter.
package org.pjsip.pjsua2;

public class OnInstantMessageStatusParam {
	private final pjsip_status_code code;
	private final String toUri, msgBody;

	OnInstantMessageStatusParam(pjsip_status_code code, String toUri, String msgBody) {
		this.code = code;
		this.toUri = toUri;
		this.msgBody = msgBody;
	}

	public pjsip_status_code getCode() { return code; }
	public String getReason() { return code.reason; }
	public String getToUri() { return toUri; }
	public String getMsgBody() { return msgBody; }
}
