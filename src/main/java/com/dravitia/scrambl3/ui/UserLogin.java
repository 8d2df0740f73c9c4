package com.dravitia.scrambl3.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.audio.ButtonTouchListener;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.service.Scrambl3Service.ConnectionState;
import com.dravitia.scrambl3.system.Scrambl3;

import org.strongswan.android.logic.CharonVpnService;

/**
 * Controller for user login.
 *
 */
public class UserLogin extends Activity implements Scrambl3Service.BackgroundListener,
	Scrambl3Service.ConnectionStateListener, Scrambl3Service.LogoListener, Scrambl3Service.NetworkTypeListener  {
	private EditText userName;
	private EditText password;
	private AlertDialog loginWarningDialog;
	private TextView versionText;
	private Button loginButton;
	private ImageView logoView;
	/**
	 * Set in onCreate. Every service listener registration, and every removal but onDestroy's,
	 * goes through this reference.
	 */
	private static UserLogin instance;
	private String providerHost;
	private String previousProviderHost;
	private RelativeLayout rootLayout;
	private TextView providerLabel;
	private ImageView providerLogo;
	private Scrambl3 app;	// application

	/**
	 * Service updates are posted to the UI thread. The background drawable becomes the screen
	 * background, and the logo drawable becomes the logo image.
	 */
	@Override
	public void onBackgroundChanged(final BitmapDrawable background) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        rootLayout.setBackground(background);
			}
		});		
	}

	/**
	 * @param connectionState Reflects the user's connectivity state.
	 * Invoked when the user's connection state changes.
	 */
	@Override
	public void onConnectionState(ConnectionState connectionState) {
		System.out.println("UserLogin::connectionStateChanged("+connectionState+"). Is logged in is "+app.getHelper().isLoggedIn()+".");
		// Navigation happens only for a logged-in user, and only when both the service connection
		// state and vpnService.currentState are CONNECTED.
		if (app.getHelper().isLoggedIn()) {
			if ((connectionState == ConnectionState.CONNECTED) && (app.vpnService.currentState == CharonVpnService.State.CONNECTED)) {
				System.out.println("UserLogin::connectionStateChanged is starting BlackBookList activity.");
				Intent i = new Intent(getApplicationContext(), BlackBookList.class);
				// CLEAR_TOP removes any activities above an existing BlackBookList. finish() below
				// keeps the login screen out of the back stack.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				overridePendingTransition(R.anim.fadeout, R.anim.fadein);
				startActivity(i);
				finish();				
			}
			else if (connectionState == ConnectionState.ERROR) {
				// Dismissing this dialog logs the user out and closes the screen, so the user has
				// to log in again.
				new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Error connecting to VPN")
                .setMessage("There was an error allocating the VPN. Please restart your device to correct this problem.")
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	app.getHelper().logout();
            			finish();
                    }                    
                })
                 .show();
			}
		}
	}

	/**
	 * @param networkState Reflects the user's network connectivity state.
	 * Invoked when the user's network connectivity state changes
	 */
	@Override
	public void onNetworkType(String networkState) {
		System.out.println("UserLogin::networkStateChanged("+networkState+")");
		// Only the exact string "NONE" hands off to NoNetwork. This screen finishes so Back does
		// not return to it.
		if (networkState.compareTo("NONE") == 0) {
			System.out.println("UserLogin::networkStateChanged() UserLogin detected no network. Deferring to NoNetwork.");
			Intent i = new Intent(getApplicationContext(), NoNetwork.class);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onLogoChanged(final BitmapDrawable logo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
		        logoView.setImageDrawable(logo);
			}
		});		
	}
	
	/**
	 * @param view Reference to the account button.
	 * Opens the new user login screen.
	 */
	public void onAccountClick(View view) {
		Intent i = new Intent (this, NewUserLogin.class);
		startActivity(i);
	}
	
	/**
	 * @param requestCode Code reflecting the request to the VPN permission service.
	 * @param resultCode Code reflecting the result from the VPN permissions service.
	 * @param data Data returned from the function.
	 * Handler for results returned from the VPN permissions service.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		System.out.println("UserLogin::onActivityResult().");
		// Request code 1 is the one checkVpnPermission uses. OK starts the service, and cancel
		// logs out and closes the screen. Any other result code does nothing.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK)
				getApplicationContext().startService(new Intent(getApplicationContext(), Scrambl3Service.class));
			else if (resultCode == RESULT_CANCELED) {
				app.getHelper().logout();
				finish();
			}
		}
	}
	
	/**
	 * @param savedInstanceState Saved state of the activity.
	 * Invoked when user login activity is created.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("UserLogin::onCreate()");
		// Assigned before binding so the connection callback can register this activity.
		instance = this;
		super.onCreate(savedInstanceState);
		app = (Scrambl3)getApplicationContext();
		getApplicationContext().bindService(new Intent(this, Scrambl3Service.class), serviceConnection, Context.BIND_AUTO_CREATE);

        // Replaces this thread's StrictMode policy with one that permits all operations, so disk
        // and network access here is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

		setContentView(R.layout.activity_user_login);
		userName = (EditText)findViewById(R.id.call_data);
		password = (EditText)findViewById(R.id.editText2);
		versionText = (TextView)findViewById(R.id.version_name);
		loginButton = (Button)findViewById(R.id.button1);
		logoView = (ImageView)findViewById(R.id.logo);
		rootLayout = (RelativeLayout)findViewById(R.id.relativelayout);
		providerLabel = (TextView)findViewById(R.id.TextView1);
		providerLogo = (ImageView)findViewById(R.id.imageView1);
		loginButton.setOnTouchListener(new ButtonTouchListener());
        try {
        	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	versionText.setText(pInfo.versionName);
        } catch (Exception e) {}
	}
	
	private void checkVpnPermission() {
		System.out.println("UserLogin::checkVPN().");
		// prepare returns an Intent while the user still has to grant VPN consent. It returns null
		// once consent is already given.
		Intent i = VpnService.prepare(getApplicationContext());
		if (i != null) {
		    // The result arrives in onActivityResult under request code 1.
		    startActivityForResult(i, 1);
		}
		else {
			// permission already granted, now actually start the service
			getApplicationContext().startService(new Intent(getApplicationContext(), Scrambl3Service.class));
		}
	}
	
	/**
	 * @param view Reference to the login button.
	 * Invoked when the user presses the login button. 
	 */
	public void onLoginClick(View view) {
		System.out.println("UserLogin::onLoginClick().");
		// providerHost is the value read from preferences at the last onResume.
		if (app.getHelper().login(userName.getText().toString(), password.getText().toString(), providerHost, false)) {
			// success
			checkVpnPermission();
		}
		else {
			loginWarningDialog = new AlertDialog.Builder(this)
			.setTitle("Warning")
			.setMessage("Login information is not valid.")
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {}
			})
			.create();
			loginWarningDialog.show();
		}
	}

	/**
	 * Invoked when the 'pause' state is triggered.
	 */
	@Override
	public void onPause() {
		System.out.println("UserLogin::onPause().");
		super.onPause();

		// try to remove any transition animation
        overridePendingTransition(0,0);
		
		if (loginWarningDialog != null)
			loginWarningDialog.dismiss();
	}

	/**
	 * @param view Reference to the preferences button.
	 * Invoked when the user selects the preferences button.
	 */
	public void onPreferencesClick(View view) {
		Intent i = new Intent(UserLogin.this, ProviderPreferences.class);
		startActivity(i);
	}
	
	/**
	 * Invoked when the user is restarting the login activity.
	 */
	@Override
	public void onRestart() {
		System.out.println("UserLogin::onRestart().");
		super.onRestart();
		// Re-adds listeners that onStop removed. The first registration happens in
		// onServiceConnected instead.
		if (service != null) {
			service.addNetworkTypeListener(instance);
			service.addConnectionListener(instance);
		}
	}

	/**
	 * Invoked when the user is resuming the login activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("UserLogin::onResume().");		
		
		// previousProviderHost is null on the first resume, and equalsIgnoreCase(null) returns
		// false.
		previousProviderHost = providerHost;
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// The default applies only when the key is absent. A stored empty value is replaced just
		// below.
		providerHost = sharedPref.getString("service_provider", "provider.example");
		
		// apply defaults if the preferences are empty
		if (providerHost.compareTo("") == 0) {
			providerHost = "www.provider.example";
			providerLabel.setVisibility(View.VISIBLE);
			providerLogo.setVisibility(View.VISIBLE);
		}
		else {
			providerLabel.setVisibility(View.VISIBLE);
			providerLogo.setVisibility(View.VISIBLE);
		}
		
		// A changed provider needs the service's clients rebuilt for its art. On the first resume the
		// service is not bound yet, and its bind applies the drawables the service holds.
		if (providerHost.equalsIgnoreCase(previousProviderHost) == false) {
			if (service != null)
				service.initClients();
		}
        
		System.out.println("UserLogin::onResume() Using "+providerHost+" for service provider.");
	}

	/**
	 * Invoked when the login activity is stopped.
	 */
	@Override
	public void onStop() {
		System.out.println("UserLogin::onStop().");
		super.onStop();
		// Network and connection updates stop while the screen is not visible. onRestart adds them
		// back.
		if (service != null) {
			service.removeNetworkTypeListener(instance);
			service.removeConnectionListener(instance);
		}
	}

	/**
	 * Invoked when the login activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		System.out.println("UserLogin::onDestroy().");
		// Listeners are removed before unbinding so the service holds no reference to this
		// activity afterwards. They are removed as this activity, since a newer login screen may
		// have taken the instance reference by now.
		if (service != null) {
			service.removeNetworkTypeListener(this);
			service.removeConnectionListener(this);
			service.removeBackgroundListener(this);
			service.removeLogoListener(this);
		}
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}
	
	private Scrambl3Service service;
	
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@SuppressLint("NewApi")
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			synchronized(this) {
				service = ((Scrambl3Service.LocalBinder)binder).getService();
				service.addNetworkTypeListener(instance);
				service.addConnectionListener(instance);
				service.addBackgroundListener(instance);
				service.addLogoListener(instance);
				System.out.println("UserLogin::onServiceConnected");	
		    
				// When a user is already logged in at bind time, the VPN is started with the
				// stored credentials. VPN consent is checked only if connectVpn returns true.
				if (app.getHelper().isLoggedIn()) {
					if (service.connectVpn(app.getHelper().username, app.getHelper().password, app.getHelper().host, false)) {
						checkVpnPermission();
					}
				}   
				// Applies the drawables the service holds at connect time. Later changes arrive
				// through the background and logo listeners added above.
				rootLayout.setBackground(service.authClient.backgroundDrawable);
					logoView.setImageDrawable(service.providerClient.logoDrawable);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			synchronized (this) {
				// Drops every listener this activity registered on connect, then clears the
				// reference.
				service.removeNetworkTypeListener(instance);
				service.removeConnectionListener(instance);
				service.removeBackgroundListener(instance);
				service.removeLogoListener(instance);
				service = null;
			}
		}		
		};

}
