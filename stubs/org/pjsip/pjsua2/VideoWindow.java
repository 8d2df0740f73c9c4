// Stands in for PJSIP's Java binding: video window (no video here).
package org.pjsip.pjsua2;

public class VideoWindow {
	public VideoWindow(int id) {}
}
