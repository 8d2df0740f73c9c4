// Stands in for PJSIP's Java binding: media settings.
package org.pjsip.pjsua2;

public class MediaConfig {
	long ecOptions, ecTailLen;
	private boolean vidPreviewEnableNative;

	public void setEcOptions(long v) { ecOptions = v; }
	public void setEcTailLen(long v) { ecTailLen = v; }
	public void setVidPreviewEnableNative(boolean v) { vidPreviewEnableNative = v; }
}
