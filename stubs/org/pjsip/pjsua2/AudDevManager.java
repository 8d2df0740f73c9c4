// Stands in for PJSIP's Java binding: sound device, with the echo canceller's tail (0 when off).
package org.pjsip.pjsua2;

public class AudDevManager {
	private final AudioMedia capture = new AudioMedia(), playback = new AudioMedia();
	private long ecTail;

	public AudioMedia getCaptureDevMedia() { return capture; }
	public AudioMedia getPlaybackDevMedia() { return playback; }

	/** A tail of 0 turns the echo canceller off. */
	public void setEcOptions(long tail_msec, long options) { ecTail = tail_msec; }
	public long getEcTail() { return ecTail; }
}
