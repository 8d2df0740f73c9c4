/*
 * Lets the user change the alias of one black book entry. The entry's name and current alias
 * arrive as intent extras: the name is shown read-only and the alias in an editable field. The
 * button's click handler writes both values, with the helper's clientId, to the blackbook content
 * provider as an update, then closes the screen. Each resume also starts Scrambl3Service.
 */
package com.dravitia.scrambl3.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.system.Scrambl3;
import com.dravitia.scrambl3.audio.ButtonTouchListener;

public class EditContact extends Activity {
	private Scrambl3 app;
	private TextView heading;
	private EditText aliasInput;
	private Button addContactButton;
	private TextView nameView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (Scrambl3) getApplicationContext();

		setContentView(R.layout.activity_edit_contact);

		// Add logo image to top bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(R.layout.scrambl3_logo_tab);
			actionBar.setDisplayShowCustomEnabled(true);
		}

		heading = (TextView) findViewById(R.id.heading);
		heading.setText("Update Alias");

		// Name is given by caller.
		aliasInput = (EditText) findViewById(R.id.nameofcontact);
		// When the caller omits the extra, getStringExtra returns null and setText then leaves the
		// field empty.
		aliasInput.setText(getIntent().getStringExtra("alias"));
		aliasInput.setTextIsSelectable(false);
		nameView = (TextView) findViewById(R.id.addNameofAliase);
		nameView.setTextIsSelectable(false);

		nameView.setText(getIntent().getStringExtra("name"));

		addContactButton = (Button) findViewById(R.id.Add_Contact_Button);
		addContactButton.setOnTouchListener(new ButtonTouchListener());
	}

	public void onEditClick(final View v) {
		ContentValues cv = new ContentValues();

		// "uuid" carries the owner key, the helper's clientId. The update passes null selection and
		// arguments, so the row is chosen only from these values.
		cv.put("uuid", app.getHelper().clientId);
		// The name comes from the read-only view, so it is the caller's "name" extra unchanged.
		// Only the alias can differ from what was passed in.
		cv.put("phoneName", nameView.getText().toString());
		cv.put("alias", aliasInput.getText().toString());
		Uri u = Uri.parse("content://com.dravitia.scrambl3.data.blackbook/blackbook");
		getApplicationContext().getContentResolver().update(u, cv, null, null);
		// The row count returned by update is not checked, so the screen closes whether or not a
		// row changed.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		startService(new Intent(this, Scrambl3Service.class));
	}
}
