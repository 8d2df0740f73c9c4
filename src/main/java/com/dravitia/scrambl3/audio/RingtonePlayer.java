/*
 * play and stop share one Ringtone field under the object's lock. play does nothing while a
 * ringtone is held, and stop drops it, so the next play reads the preference again.
 */
package com.dravitia.scrambl3.audio;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Rings for an incoming call with the ringtone of the "ringtone" preference, from play() until
 * stop().
 */
public class RingtonePlayer {
	private final Context context;
	private Ringtone ringtone;

	public RingtonePlayer(Context context) {
		this.context = context;
	}

	public synchronized void play() {
		if (ringtone != null)
			return;

		String uri = PreferenceManager.getDefaultSharedPreferences(context).getString("ringtone", "content://settings/system/ringtone");
		ringtone = RingtoneManager.getRingtone(context, Uri.parse(uri));

		// The field stays null here, so a later play tries again.
		if (ringtone == null) {
			System.out.println("RingtonePlayer::play() No ringtone for " + uri + ".");
			return;
		}

		// Ringtone.setLooping exists only from API 28, so older releases get no looping call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			ringtone.setLooping(true);
		ringtone.play();
	}

	public synchronized void stop() {
		if (ringtone == null)
			return;

		ringtone.stop();
		ringtone = null;
	}
}
