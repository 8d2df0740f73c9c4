package com.dravitia.scrambl3.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.TextView;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.service.Scrambl3Service.ConnectionState;
import com.dravitia.scrambl3.system.Scrambl3;

import org.pjsip.pjsua2.pjsip_status_code;

/**
 * Status screen. It registers itself with the service as a listener and mirrors SIP, connection,
 * network type and Wi-Fi signal updates on screen.
 */
public class Status extends Activity implements Scrambl3Service.ConnectionStateListener, Scrambl3Service.NetworkTypeListener, Scrambl3Service.WifiSignalListener, Scrambl3Service.SipStateListener {
	private TextView heading;
	private int lastSignalLevel = -11;

	TextView sipStatus;
	TextView vpnStatus;
	TextView sipMessage;
	TextView vpnMessage;
	TextView netStatus;
	TextView networkType;
	
	TextView userName;
	TextView serverName;
	TextView versionText;
	
	TextView wifiSignal;
	TextView mobileNet;
	
	/**
	 * Set in onCreate. Listeners are added and removed through this reference, so it always points
	 * at the most recently created Status.
	 */
	public static Status instance;
	private Scrambl3 app;	// application	

	/**
	 * @param level Raw Wi-Fi signal strength.
	 * Shows the signal level and the raw value on the status screen.
	 */
	@Override
	public void onWifiSignalChanged(int level) {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Maps raw RSSI in dBm onto five levels, 0 to 4. For example, -70 gives "Level 2
            	// (-70)", and -55 or stronger gives "Level 4".
            	int num = WifiManager.calculateSignalLevel(level, 5);
            	String wifiText = "Level "+num+" ("+level+")";
    			wifiSignal.setText(wifiText);            	
            }
        });		
	}

	/**
	 * @param cState Reflects the user's connection type (e.g., "Connected").
	 * Listens for changes in connection state and applies the new state to the status screen.
	 */
	@Override
	public void onConnectionState(ConnectionState cState) {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Any state other than CONNECTED, including errors, shows OFFLINE.
            	if (cState == ConnectionState.CONNECTED)
            		vpnMessage.setText("ONLINE");
            	else
            		vpnMessage.setText("OFFLINE");
            	
            }
        });
		
		System.out.println("trace Status received connection state = "+cState+".");
	}

	/**
	 * @param networkState Reflects the user's network connection state (e.g., "WiFi").
	 * Listens for changes in the network connection state and updates the status screen to reflect this.
	 */
	@Override
	public void onNetworkType(String networkState) {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Matching ignores case. Any other value, such as NONE, shows UNKNOWN.
            	if (networkState.equalsIgnoreCase("WIFI"))
            		networkType.setText("WiFi");
            	else if (networkState.equalsIgnoreCase("MOBILE"))
            		networkType.setText("Cellular");
            	else
            		networkType.setText("UNKNOWN");
            	
            }
        });

		// This check is case-sensitive, unlike the display mapping above. Only the exact string
		// "NONE" closes the screen.
		if (networkState.equals("NONE"))
			finish();
	}

	/**
	 * @param sCode Reflects the SIP Status Code of logging in.
	 * @param sText Reflects the string of text representing success or failures of the system logging in to the SIP server.
	 * Listens for the SIP status and displays the text in the GUI.
	 */
	@Override
	public void onSipState(pjsip_status_code sCode, String sText) {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	sipMessage.setText(sText);
            }
        });		
		
		System.out.println("trace Status received sip state = "+sCode+".");
	}
	
	
	/**
	 * @param savedInstanceState Saved state of the activity.
	 * Handler for when the status activity is created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Assigned before binding so the connection callback registers this activity as the
		// listener.
		instance = this;
		setContentView(R.layout.activity_status);
		app = (Scrambl3)getApplicationContext();		
		ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);                                                                                
		    actionBar.setDisplayShowTitleEnabled(false);                                                                               
		    actionBar.setCustomView(R.layout.scrambl3_logo_tab);                                                                   
		    actionBar.setDisplayShowCustomEnabled(true);            
		}
		// onServiceConnected is delivered on the main thread after onCreate returns. The views
		// below are therefore assigned before the service gets a listener reference.
		getApplicationContext().bindService(new Intent(Status.this, Scrambl3Service.class), serviceConnection, Context.BIND_AUTO_CREATE);

		heading = (TextView)findViewById(R.id.heading);
		heading.setText("My Scrambl3 Name");

		sipStatus = (TextView)findViewById(R.id.sipStatus);
		vpnStatus = (TextView)findViewById(R.id.vpnStatus);
		sipMessage = (TextView)findViewById(R.id.statussip1);
		vpnMessage = (TextView)findViewById(R.id.statusVpn2);
		netStatus = (TextView)findViewById(R.id.netStatus);
		networkType = (TextView)findViewById(R.id.statusNet);
		userName  = (TextView)findViewById(R.id.userName2);
		serverName = (TextView)findViewById(R.id.serverName2);
		versionText = (TextView)findViewById(R.id.versionName);
		wifiSignal = (TextView)findViewById(R.id.WifiNetText);
		mobileNet = (TextView)findViewById(R.id.MobileNetText);

		userName.setText(app.getHelper().username);
		serverName.setText(app.getHelper().host);

		// If reading package info fails, the version text keeps its layout value.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionText.setText(pInfo.versionName);

		} catch (Exception e) {
		}

	}
	
   @Override
   protected void onDestroy() {
		// Listeners are removed before unbinding so the service holds no reference to this
		// activity afterwards.
		if (service != null) {
			service.removeSipListener(Status.instance);
			service.removeConnectionListener(Status.instance);
			service.removeNetworkTypeListener(Status.instance);
			service.removeWifiSignalListener(Status.instance);
		}
	   getApplicationContext().unbindService(serviceConnection);
	   System.out.println("trace Status onDestroy.");
       super.onDestroy();
   }
   
	@Override
	protected void onPause() {
		System.out.println("trace Status pause.");
		super.onPause();
	}
	
	/**
	 * Handler to resume running the activity when the app is brought back into focus.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Starting the service on every resume keeps it running independently of this activity's
		// binding.
		startService(new Intent(Status.this, Scrambl3Service.class));
	}
	
	private Scrambl3Service service;
	
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			synchronized(this) {
				System.out.println("trace Status has bound Scrambl3Service.");
				service = ((Scrambl3Service.LocalBinder)binder).getService();
				service.addSipListener(Status.instance);
				service.addConnectionListener(Status.instance);
				service.addNetworkTypeListener(Status.instance);
				service.addWifiSignalListener(Status.instance);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			synchronized (this) {
				// Removes the same listener set as onDestroy, then clears the reference.
				service.removeSipListener(Status.instance);
				service.removeConnectionListener(Status.instance);
				service.removeNetworkTypeListener(Status.instance);
				service.removeWifiSignalListener(Status.instance);
				service = null;
				System.out.println("trace Status has unbound Scrambl3Service.");
			}
		}
	};
	
	/**
	 * @param view Reference to the reset vpn button.
	 * Resets the VPN connection at the click of a button for testing purposes.
	 */
	public void testResetVPN(View view) {
		// The VPN is stopped before it is started again. Before the service connects, nothing happens.
		if (service != null) {
			service.stopVpn();
			service.startVpnService();
		}
	}

}
