// Stand-in for the push library's instance id: an id and a token made once per install and kept
// in the application's preferences.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;
	private final SharedPreferences store;

	private FirebaseInstanceId(SharedPreferences store) {
		this.store = store;
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null) {
			instance = new FirebaseInstanceId(ActivityThread.currentApplication().getSharedPreferences("instance_id", 0));
		}
		return instance;
	}

	/** The instance id. */
	public String d() {
		return value("id");
	}

	public String getToken() {
		return d() + ":" + value("token");
	}

	private synchronized String value(String key) {
		String value = store.getString(key, null);
		if (value == null) {
			value = UUID.randomUUID().toString();
			store.edit().putString(key, value).apply();
		}
		return value;
	}
}
