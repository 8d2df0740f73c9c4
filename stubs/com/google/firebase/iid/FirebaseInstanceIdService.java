// Stand-in for the push library's token refresh service: a start is a token refresh, handed to a().
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {
	public abstract void a();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		a();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
