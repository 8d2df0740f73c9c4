package com.dravitia.scrambl3.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the ringtone and message tone preferences (PreferencesFragment).
 */
public class Preferences extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
	}
}
