package com.dravitia.scrambl3.audio;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * The ringback tone of one call, played on the voice-call stream from startRingback() until
 * stopRingback().
 */
public class CallAudio {
	private static final int VOLUME = 80;
	private ToneGenerator ringback;

	public synchronized void startRingback() {
		if (ringback != null)
			return;

		ringback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, VOLUME);
		ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
	}

	public synchronized void stopRingback() {
		if (ringback == null)
			return;

		ringback.stopTone();
		ringback.release();
		ringback = null;
	}
}
