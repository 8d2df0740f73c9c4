package com.dravitia.scrambl3.audio;

import android.graphics.drawable.BitmapDrawable;

import com.dravitia.scrambl3.system.Scrambl3;

/**
 * Fetches the provider's logo (https://<providerHost>/logo.png) off the main thread, keeps it in
 * logoDrawable and hands it to the listener. A failed fetch leaves it null.
 */
public class ProviderClient {
	public interface Listener {
		void notifyLogoChanged(BitmapDrawable dr);
	}

	public volatile BitmapDrawable logoDrawable;

	public ProviderClient(final Scrambl3 app, final String providerHost, final Listener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				logoDrawable = AuthClient.fetch(app, providerHost, "/logo.png");
				if (logoDrawable != null)
					listener.notifyLogoChanged(logoDrawable);
			}
		}).start();
	}
}
