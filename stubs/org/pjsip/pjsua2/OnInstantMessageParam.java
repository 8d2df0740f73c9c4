// Stands in for PJSIP's Java binding: callback parameter.
package org.pjsip.pjsua2;

public class OnInstantMessageParam {
	private final String fromUri, toUri, contactUri, msgBody, contentType;

	OnInstantMessageParam(String fromUri, String toUri, String contactUri, String msgBody, String contentType) {
		this.fromUri = fromUri;
		this.toUri = toUri;
		this.contactUri = contactUri;
		this.msgBody = msgBody;
		this.contentType = contentType;
	}

	public String getFromUri() { return fromUri; }
	public String getToUri() { return toUri; }
	public String getContactUri() { return contactUri; }
	public String getMsgBody() { return msgBody; }
	public String getContentType() { return contentType; }
}
