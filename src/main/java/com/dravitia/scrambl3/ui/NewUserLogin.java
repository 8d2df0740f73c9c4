/*
 * Registers a new user and brings up the private network before handing over to the black book
 * screen. onCreate binds Scrambl3Service; once bound, the screen listens for connection and
 * network-type changes, and an already logged-in user is reconnected with stored credentials. A
 * login click checks that the two password fields match, then calls connectVpn with the provider
 * read in onResume. On success the screen needs VPN consent, granted at once or through a system
 * dialog answered in onActivityResult; after that a progress dialog shows and the VPN service
 * starts. A CONNECTED state opens BlackBookList and a "NONE" network type opens NoNetwork, each
 * finishing this screen.
 */
package com.dravitia.scrambl3.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.system.Scrambl3;
import com.dravitia.scrambl3.audio.ButtonTouchListener;

public class NewUserLogin extends Activity implements Scrambl3Service.ConnectionStateListener, Scrambl3Service.NetworkTypeListener {
	/**
	 * Static and set in onCreate before binding, because the service callbacks read this field.
	 */
	private static NewUserLogin instance;
	private Scrambl3 app;
	private TextView heading;
	private EditText userNameInput;
	private EditText passwordInput;
	private EditText verifyInput;
	private Button loginButton;
	private Scrambl3Service service;
	private AlertDialog progressDialog;
	private TextView versionText;

	/**
	 * Binding callbacks arrive on the main thread, and the synchronized blocks lock this
	 * connection object, not the activity.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			synchronized (this) {
				service = ((Scrambl3Service.LocalBinder) binder).getService();
				service.addNetworkTypeListener(NewUserLogin.instance);
				service.addConnectionListener(NewUserLogin.instance);
				System.out.println("NewUserLogin::onServiceConnected");

				if (app.getHelper().isLoggedIn()) {
					// This path uses the helper's stored username, password and host, with false
					// as the last argument, where onLoginClick passes true. When connectVpn
					// returns false, nothing further happens.
					if (service.connectVpn(app.getHelper().username, app.getHelper().password, app.getHelper().host, false)) {
						checkVpnPermission();
						// User has successfully logged in. Turn on the service.
					} else {
						// User has failed to login. No sense turning on the service.
					}
				}
			}
		}

		public void onServiceDisconnected(ComponentName cn) {
			synchronized (this) {
				// Both listeners added in onServiceConnected are removed before the reference is
				// dropped.
				service.removeNetworkTypeListener(NewUserLogin.instance);
				service.removeConnectionListener(NewUserLogin.instance);
				service = null;
			}
		}
	};

	private String serviceProvider;

	private void checkVpnPermission() {
		System.out.println("dorvik NewUserLogin::checkVPN().");

		// VpnService.prepare() returns null if the user has already
		// accepted the VPN.
		final Intent intent = VpnService.prepare(this.getApplicationContext());
		// A non-null intent means consent is still needed. Its answer comes back to
		// onActivityResult under request code 1, the only code that method handles.
		if (intent != null) {
			startActivityForResult(intent, 1);
		} else {
			// The dialog is shown before the VPN service starts. It stays up until onPause
			// dismisses it, which also happens when the screen finishes.
			showConnectingDialog();
			service.startVpnService();
		}
	}

	private void showConnectingDialog() {
		System.out.println("dorvik NewUserLogin::createAlertDialog().");
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage("Establishing your private network...").setTitle("Scrambl3 Network");
		// Each call builds a new dialog and overwrites the field, so onPause dismisses only the
		// most recent one.
		progressDialog = b.create();

		progressDialog.show();
	}

	@Override
	public void onConnectionState(final Scrambl3Service.ConnectionState state) {
		System.out.println("dorvik NewUserLogin::connectionStateChanged(" + state + ").");
		// Any other state is only logged, and the screen stays open until a CONNECTED callback
		// arrives.
		if (state == Scrambl3Service.ConnectionState.CONNECTED) {
			System.out.println("dorvik NewUserLogin::connectionStateChanged is starting BlackBookList activity.");
			startActivity(new Intent(this, BlackBookList.class));
			finish();
		}
	}

	@Override
	public void onNetworkType(final String networkType) {
		System.out.println("dorvik NewUserLogin::networkStateChanged(" + networkType + ")");
		// compareTo returns 0 only for an exact match, so case and spacing count.
		if (networkType.compareTo("NONE") == 0) {
			System.out.println("NewUserLogin::networkStateChanged No network detected. Deferring to NoNetwork.");
			startActivity(new Intent(getApplicationContext(), NoNetwork.class));
			finish();
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		System.out.println("dorvik NewUserLogin::onActivityResult().");

		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// Same path as the granted branch of checkVpnPermission. A screen recreated meanwhile is not
				// bound yet; its onServiceConnected takes that path for the logged-in user.
				if (service != null) {
					showConnectingDialog();
					service.startVpnService();
				}
			} else if (resultCode == RESULT_CANCELED) {
				// User does not want us to start the VPN and hence the app.
				app.getHelper().logout();
				finish();
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		System.out.println("dorvik NewUserLogin::onCreate().");
		instance = this;
		super.onCreate(savedInstanceState);

		app = (Scrambl3) getApplicationContext();

		this.getApplicationContext().bindService(new Intent(NewUserLogin.this, Scrambl3Service.class), serviceConnection,
				Context.BIND_AUTO_CREATE);

		// allow network access from the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		// A thread policy applies to the whole main thread, so it stays in force for later
		// activities on that thread as well.
		StrictMode.setThreadPolicy(policy);

		setContentView(R.layout.activity_new_user_login);

		// Add logo image to top bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setCustomView(R.layout.scrambl3_logo_tab);
			actionBar.setDisplayShowCustomEnabled(true);
		}

		heading = (TextView) findViewById(R.id.heading);
		heading.setText("Get Scrambl3 Name");

		userNameInput = (EditText) findViewById(R.id.userName);
		passwordInput = (EditText) findViewById(R.id.password);
		verifyInput = (EditText) findViewById(R.id.verify);

		loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnTouchListener(new ButtonTouchListener());

		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    // Any exception while reading the package info or setting the version text is
		    // swallowed, so the screen still opens.
		    versionText.setText(pInfo.versionName);
		  } catch (Exception e) {
		  }
	}

	public void onLoginClick(final View v) {
		System.out.println("dorvik NewUserLogin::onLoginClick().");

		// The service is null until the binding connects; a tap before then does nothing.
		if (service == null) {
			return;
		}
		// On a mismatch only the error dialog shows, and connectVpn is not called.
		if (!passwordInput.getText().toString().equals(verifyInput.getText().toString())) {
			// password doesn't match verify password field
			new AlertDialog.Builder(this)
			.setTitle("Error")
			.setMessage("Verify password is not the same as new password.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {}
			})
			.create()
			.show();
		} else if (service.connectVpn(userNameInput.getText().toString(), passwordInput.getText().toString(), serviceProvider, true)) {
			// Consent is only requested after connectVpn reports success. serviceProvider was set
			// in onResume, which runs before the button can be tapped.
			checkVpnPermission();
		} else {
			// Matching passwords that connectVpn rejects lead here, and the inputs are left as
			// they were.
			AlertDialog.Builder d = new AlertDialog.Builder(NewUserLogin.this);

			d.setTitle("Warning").setMessage("Login information is not valid.").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
				}
			});

			AlertDialog alertDialog = d.create();
			alertDialog.show();
		}
	}

	@Override
	public void onPause() {
		System.out.println("dorvik NewUserLogin::onPause().");
		super.onPause();

		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		System.out.println("dorvik NewUserLogin::onResume().");

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// A missing preference falls back to the first default host. A stored empty string is
		// replaced by the second fallback host.
		serviceProvider = prefs.getString("service_provider", "provider.example");
		if (serviceProvider.compareTo("") == 0) {
			serviceProvider = "www.provider.example";
		}
		System.out.println("Using " + serviceProvider + " for service provider.");
	}

	@Override
	public void onStop() {
		System.out.println("dorvik NewUserLogin::onStop().");
		super.onStop();

		// Only the network-type listener is removed here. The connection listener stays registered
		// until onDestroy, so a CONNECTED state that arrives while stopped still opens
		// BlackBookList.
		if (service != null) {
			service.removeNetworkTypeListener(NewUserLogin.instance);
		}
	}

	@Override
	public void onDestroy() {
		System.out.println("dorvik NewUserLogin::onDestroy().");

		if (service != null) {
			service.removeNetworkTypeListener(NewUserLogin.instance);
			service.removeConnectionListener(NewUserLogin.instance);
		}
		// Unbinding here needs no condition, because onCreate binds on every path.
		this.getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}
}
