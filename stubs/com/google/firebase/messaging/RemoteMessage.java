// Stand-in for the push messaging library's received message: its data is the delivered
// intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage extends a {
	private final Map<String, String> data = new HashMap<String, String>();

	public RemoteMessage(Bundle extras) {
		if (extras != null) {
			for (String key : extras.keySet()) {
				Object value = extras.get(key);
				if (value != null) data.put(key, value.toString());
			}
		}
	}

	public Map<String, String> getData() {
		return data;
	}
}
