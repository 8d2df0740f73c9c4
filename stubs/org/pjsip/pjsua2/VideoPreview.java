// Stands in for PJSIP's Java binding: video preview (no video here).
package org.pjsip.pjsua2;

public class VideoPreview {
	public VideoPreview(int dev) {}
}
