// Stand-in for the push messaging library's service: each delivered intent becomes a
// RemoteMessage handed to a(RemoteMessage).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
	public abstract void a(RemoteMessage message);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			a(new RemoteMessage(intent.getExtras()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
