package com.dravitia.scrambl3.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.audio.ButtonTouchListener;
import com.dravitia.scrambl3.account.UserProfile;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.system.Scrambl3;

/**
 * Screen for changing the account password. The helper reports the outcome through the
 * ProfileCallback methods onSuccess and onError.
 */
public class Password extends Activity implements UserProfile.ProfileCallback {
	private Scrambl3 app;	// application
	private Scrambl3Service service;
	private TextView headingText;
	private EditText oldPasswordField;
	private EditText newPasswordField;
	private EditText verifyPasswordField;
	private Button changePasswordButton;

	@Override
	public void onSuccess() {
		// runOnUiThread lets this callback be called from any thread. The dialog is always built
		// on the UI thread, and the call runs at once when already there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// create and show an alert dialog which describes that the password was changed successfully
				// and then finishes this activity
				new AlertDialog.Builder(Password.this)
				.setTitle("Change Password")
				.setMessage("Your password has been changed successfully.")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity closes only after the user acknowledges the success dialog,
						// not when the update reports success.
						finish();						
					}
				})
				.create()
				.show();										
			}
		});
	}

	/**
	 * @param result Error message to display.
	 * Called when there is an error, which will provide a message to be displayed to the user.
	 */
	@Override
	public void onError(String result) {
		// create and show an alert dialog with the result message describing the error during the password update
        System.out.println("Password::updatePassword() Result for password change error is '"+result+"'.");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(Password.this)
				.setTitle("Error")
				.setMessage(result)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {}
				})
				.create()
				.show();										
			}
		});
	}
	
	/**
	 * @param view Reference to the change password button which generated this call.
	 * Invoked when the user presses the change password button to initiate the change password process.
	 */
	public void onChangePasswordButton(View view) {
		// Checks run in order and stop at the first failure, so only one error dialog shows per
		// press. Blank means empty after trimming, so whitespace-only input counts as blank.
		if (oldPasswordField.getText().toString().trim().equals("")) {
			// old password field can't be blank
			new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage("Password cannot be blank.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {}
			})
			.create()
			.show();
		}
		else if (newPasswordField.getText().toString().trim().equals("")) {
			// new password field can't be blank
			new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage("New password cannot be blank.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {}
			})
			.create()
			.show();
		}		
		else if (!(newPasswordField.getText().toString().equals(verifyPasswordField.getText().toString()))) {
			// new password doesn't match verify password field
			new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage("Verify password is not the same as new password.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {}
			})
			.create()
			.show();
		}
		else {
			// call the update password function to change the password
			app.getHelper().updatePassword(this, oldPasswordField.getText().toString(), newPasswordField.getText().toString());
		}
	}
	
	/**
	 * @param savedInstanceState Saved state of the activity.
	 * Handler when activity created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (Scrambl3)getApplicationContext();
		// BIND_AUTO_CREATE creates the service if it is not already running. The binding is made
		// on the application context rather than on this activity.
		getApplicationContext().bindService(new Intent(this, Scrambl3Service.class), serviceConnection, Context.BIND_AUTO_CREATE);
		setContentView(R.layout.activity_password);
		ActionBar actionBar = getActionBar();
		// getActionBar returns null when the theme has no action bar, so the custom logo view is
		// applied only when one exists.
		if(actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);    
	        actionBar.setDisplayShowTitleEnabled(false);    
	        actionBar.setCustomView(R.layout.scrambl3_logo_tab);    
	        actionBar.setDisplayShowCustomEnabled(true);
		}
        headingText = (TextView)findViewById(R.id.heading);
        headingText.setText("Change Password");
        oldPasswordField = (EditText)findViewById(R.id.oldpassword);
        newPasswordField = (EditText)findViewById(R.id.newpassword);
        verifyPasswordField = (EditText)findViewById(R.id.verifypassword);
        changePasswordButton = (Button)findViewById(R.id.change_password_button);
        changePasswordButton.setOnTouchListener(new ButtonTouchListener());
	}
	
	
	/**
	 * Handler to resume the activity when the app is brought into focus again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Starting the service on every resume makes it a started service. It keeps running after
		// this activity unbinds, until it is stopped.
		startService(new Intent(Password.this, Scrambl3Service.class));
	}

	@Override
	protected void onDestroy() {
		getApplicationContext().unbindService(serviceConnection);
		System.out.println("Password::onDestroy.");
		super.onDestroy();
	}

	/**
	 * service is null until the binding connects and again after disconnection.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
		    // Inside the anonymous class, this is the ServiceConnection, so the lock is on the
		    // connection object and not on the activity.
		    synchronized(this) {
				service = ((Scrambl3Service.LocalBinder)binder).getService();
				System.out.println("Password::onServiceConnected Password has bound Scrambl3Service.");
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
		    synchronized (this) {
		    	service = null;
				System.out.println("Password::onServiceDisconnected Password has unbound Scrambl3Service.");
			}
			
		}
	};

}
