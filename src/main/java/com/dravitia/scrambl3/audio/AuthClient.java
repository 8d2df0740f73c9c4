package com.dravitia.scrambl3.audio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.dravitia.scrambl3.system.Scrambl3;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches the provider's background (https://<providerHost>/background.png) off the main thread,
 * keeps it in backgroundDrawable and hands it to the listener. A failed fetch leaves it null.
 */
public class AuthClient {
	public interface Listener {
		void notifyBackgroundChanged(BitmapDrawable dr);
	}

	public volatile BitmapDrawable backgroundDrawable;

	public AuthClient(final Scrambl3 app, final String providerHost, final Listener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				backgroundDrawable = fetch(app, providerHost, "/background.png");
				if (backgroundDrawable != null)
					listener.notifyBackgroundChanged(backgroundDrawable);
			}
		}).start();
	}

	/**
	 * One image from the provider over HTTPS, or null when it can't be had. ProviderClient uses it
	 * too.
	 */
	static BitmapDrawable fetch(Scrambl3 app, String providerHost, String path) {
		String url = "https://" + providerHost + path;
		try {
			HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
			try (InputStream in = connection.getInputStream()) {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null)
					throw new IOException("not an image");
				return new BitmapDrawable(app.getResources(), bitmap);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			System.out.println("Could not fetch " + url + ": " + e.getMessage());
			return null;
		}
	}
}
