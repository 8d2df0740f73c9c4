// Stands in for PJSIP's Java binding: call operation options.
package org.pjsip.pjsua2;

public class CallOpParam {
	private final CallSetting opt = new CallSetting();
	private pjsip_status_code statusCode;

	public CallOpParam() {}
	public CallOpParam(boolean useDefaultCallSetting) {}

	public CallSetting getOpt() { return opt; }
	public pjsip_status_code getStatusCode() { return statusCode; }
	public void setStatusCode(pjsip_status_code v) { statusCode = v; }
}
