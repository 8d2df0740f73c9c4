/*
 * Hosts ProviderPreferenceFragment as the activity's whole content.
 */
package com.dravitia.scrambl3.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the service provider preference (ProviderPreferenceFragment).
 */
public class ProviderPreferences extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// replace, not add, so a restored fragment is swapped out rather than stacked.
		getFragmentManager().beginTransaction().replace(android.R.id.content, new ProviderPreferenceFragment()).commit();
	}
}
