// Stands in for PJSIP's Java binding: sound device.
package org.pjsip.pjsua2;

public class AudDevManager {
	private final AudioMedia capture = new AudioMedia(), playback = new AudioMedia();

	public AudioMedia getCaptureDevMedia() { return capture; }
	public AudioMedia getPlaybackDevMedia() { return playback; }
}
