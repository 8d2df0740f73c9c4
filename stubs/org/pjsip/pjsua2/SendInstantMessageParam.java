// Stands in for PJSIP's Java binding: an outgoing message.
package org.pjsip.pjsua2;

public class SendInstantMessageParam {
	private String content;

	public String getContent() { return content; }
	public void setContent(String v) { content = v; }
}
