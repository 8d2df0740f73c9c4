/*
 * Shows a settings screen built only from the provider preference XML resource.
 */
package com.dravitia.scrambl3.ui;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.dravitia.scrambl3.R;

public class ProviderPreferenceFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must follow super.onCreate, which sets up the preference manager this call inflates
		// into.
		addPreferencesFromResource(R.xml.fragment_provider_preference);
	}
	
}
