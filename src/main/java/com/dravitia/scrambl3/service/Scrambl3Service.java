/*
 * Coordinates the VPN, SIP and presence services and relays their events to UI listeners. onCreate
 * stores itself in the static instance, opens the contacts database, builds the auth and provider
 * clients, binds the three services and registers screen and network receivers. When the VPN
 * reports CONNECTED it starts presence and SIP with the VPN address. SIP status OK or GONE then
 * schedules a 3-second idle check that shuts down SIP (OK) or the VPN (GONE) when no call is
 * active and either no activity is counted or the screen is off.
 */
package com.dravitia.scrambl3.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dravitia.scrambl3.audio.AuthClient;
import com.dravitia.scrambl3.audio.ProviderClient;
import com.dravitia.scrambl3.database.ContactsDatabaseAdapter;
import com.dravitia.scrambl3.google.NetworkReceiver;
import com.dravitia.scrambl3.google.ScreenReceiver;
import com.dravitia.scrambl3.pjsua2.Scrambl3Call;
import com.dravitia.scrambl3.pjsua2.pjsua2Service;
import com.dravitia.scrambl3.system.Scrambl3;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.pjsip.pjsua2.pjsip_status_code;
import org.strongswan.android.logic.CharonVpnService;

public class Scrambl3Service extends Service implements AuthClient.Listener, ProviderClient.Listener,
		pjsua2Service.IncomingCallListener, pjsua2Service.RegStateListener, PresenceService.PresenceListener,
		CharonVpnService.VpnStateListener {
	/**
	 * Read from the service_provider preference; an empty stored value falls back to a fixed host.
	 */
	public String providerHost;

	private Scrambl3 app;

	/**
	 * Set in onCreate and used as the listener in the service connections and by PresenceService
	 * on LOGOUT; null until the first onCreate.
	 */
	public static Scrambl3Service instance;
	public ScreenReceiver screenReceiver;
	private NetworkReceiver networkReceiver;
	private static CharonVpnService vpnService;

	public Handler mainHandler;

	public AuthClient authClient;

	public ProviderClient providerClient;
	public String vpnAddress;
	private pjsip_status_code sipStatus;
	private String sipStatusMessage;

	public Cursor cursor;

	/**
	 * Re-reads the provider preference and replaces both clients with new ones for that host,
	 * repeating the steps onCreate performs.
	 */
	public void initClients() {

		providerHost = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("service_provider", "provider.example");
		if (providerHost.compareTo("") == 0)
			providerHost = "www.provider.example";

		authClient = new AuthClient(app, providerHost, this);
		providerClient = new ProviderClient(app, providerHost, this);

	}

	/**
	 * pjsua2 service
	 */
	public pjsua2Service sipService;

	/**
	 * Presence service
	 */
	public PresenceService presenceService;

	public class LocalBinder extends Binder {
		public Scrambl3Service getService() {
			return Scrambl3Service.this;
		}
	}

	public interface ConnectionStateListener {
		void onConnectionState(ConnectionState s);
	};

	public interface CallListener {
		void onCallChanged(Scrambl3Call c);
	};

	public interface LogoutListener {
		void onLogout();
	};

	public interface NetworkTypeListener {
		void onNetworkType(String t);
	};

	public interface WifiSignalListener {
		void onWifiSignalChanged(int rssi);
	};

	public interface SipStateListener {
		void onSipState(pjsip_status_code state, String msg);
	};

	public interface AddressListener {
		void onAddressChanged(String vpn, long ping);
	};

	public interface BackgroundListener {
		void onBackgroundChanged(BitmapDrawable dr);
	}

	public interface LogoListener {
		void onLogoChanged(BitmapDrawable dr);
	}

	public enum ConnectionState {
		CONNECTED, DISCONNECTED, ERROR
	}

	/**
	 * Contacts database adapter
	 */
	private ContactsDatabaseAdapter contacts;

	private String networkType = "NONE";
	private final List<NetworkTypeListener> networkTypeListeners = new ArrayList<NetworkTypeListener>();
	/**
	 * Read once in onCreate; nothing in this class changes it afterwards, though the field and its
	 * listener list are public.
	 */
	public int wifiRssi = 0;
	public final List<WifiSignalListener> wifiSignalListeners = new ArrayList<WifiSignalListener>();
	/**
	 * Drives onStartCommand: DISCONNECTED and ERROR start the VPN, while CONNECTED only restarts
	 * SIP when it is offline.
	 */
	ConnectionState connectionState = ConnectionState.DISCONNECTED;
	private final List<ConnectionStateListener> connectionListeners = new ArrayList<ConnectionStateListener>();
	private final List<CallListener> callListeners = new ArrayList<CallListener>();
	/**
	 * A single slot: registering replaces the previous listener, and unregistering clears it only
	 * when the same object is passed.
	 */
	LogoutListener logoutListener;
	private String lastAddress = "";
	private long lastPingTime = -1;
	private final List<AddressListener> addressListeners = new ArrayList<AddressListener>();
	private final List<SipStateListener> sipListeners = new ArrayList<SipStateListener>();
	private final List<BackgroundListener> backgroundListeners = new ArrayList<BackgroundListener>();
	private final List<LogoListener> logoListeners = new ArrayList<LogoListener>();
	/**
	 * Set by onNoNetwork so that the next onWifiConnected restarts the VPN; either connect event
	 * clears it.
	 */
	private boolean networkLost = false;
	public boolean serviceRunning = false;
	private BroadcastReceiver receiver;
	private final ServiceConnection vpnConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The VPN service is kept in a static field and in the application. This service
			// subscribes to its state changes.
			vpnService = ((CharonVpnService.LocalBinder) service).getService();
			app.vpnService = vpnService;
			vpnService.registerListener(instance);
		}

		// Clears both the static and the application reference, so later null checks such as the
		// one in startVpnService see the loss.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			vpnService.unregisterListener(instance);
			vpnService = null;
			app.vpnService = null;
		}
	};
	/**
	 * Registers this service for SIP registration changes and incoming calls; the lock is on
	 * instance, which is this object once onCreate has run.
	 */
	private final ServiceConnection sipConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (instance) {
				sipService = ((pjsua2Service.LocalBinder) service).getService();
				System.out.println("jdoe pjsua2Service bound to Scrambl3Service");
				sipService.addRegStateListener(instance);
				sipService.addIncomingCallListener(instance);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (instance) {
				sipService.removeRegStateListener(instance);
				sipService.removeIncomingCallListener(instance);
				sipService = null;
			}
		}
	};

	private final ServiceConnection presenceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (instance) {
				presenceService = ((PresenceService.LocalBinder) service).getService();
				// addListener calls onPing at once, so address listeners get "PING" as soon as the
				// binding completes.
				presenceService.addListener(instance);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (instance) {
				presenceService.removeListener(instance);
				presenceService = null;
			}
		}
	};

	public ReentrantLock lock = new ReentrantLock();

	/**
	 * Presence commands are ignored here; only the ping from registration is used.
	 */
	@Override
	public void onMessage(String command, final String from) {}

	/**
	 * Does nothing while logged out; startService reaches the SIP service's onStartCommand even
	 * when it is already running.
	 */
	private void startSipService(String address) {
		if (app.getHelper().isLoggedIn()) {
			System.out.println("Scrambl3Service::startSIPService() Starting SIP with address " + address
					+ ".");
			Intent intent = new Intent(getApplicationContext(),
					pjsua2Service.class);
			intent.putExtra("clientVpnAddress", address);
			getApplicationContext().startService(intent);
		}
	}

	/**
	 * Unlike SIP, this starts without a login check; PresenceService binds its socket on the first
	 * start only, so a later address only updates its stored value.
	 */
	private void startPresenceService(String address) {
		System.out.println("Scrambl3Service::startPresenceService().");
		Intent intent = new Intent(getApplicationContext(),
				PresenceService.class);

		intent.putExtra("clientVpnAddress", address);
		getApplicationContext().startService(intent);

	}

	/**
	 * Needs the SIP binding to have connected; the flag is true once the helper reports the user
	 * logged out.
	 */
	private void shutdownSipService() {
		sipService.shutdown(!app.getHelper().isLoggedIn());
	}

	@Override
	public void VpnStateChanged(CharonVpnService.State state, final String address) {
		// The address is stored for every state, including ones this switch ignores, and is reused
		// when onStartCommand restarts SIP.
		vpnAddress = address;

		System.out.println("Scrambl3Service::VpnStateChanged() VPN State changed to " + state + ".");

		switch (state) {
			case ERROR:
				connectionState = ConnectionState.ERROR;

				synchronized (connectionListeners) {
					for (ConnectionStateListener l : connectionListeners) {
						l.onConnectionState(ConnectionState.ERROR);
					}
				}
				break;
			case CONNECTED:
				startPresenceService(address);
				startSipService(address);
				connectionState = ConnectionState.CONNECTED;

				synchronized (connectionListeners) {
					for (ConnectionStateListener l : connectionListeners) {
						l.onConnectionState(ConnectionState.CONNECTED);
					}
				}
				break;
			case DISCONNECTING:
				connectionState = ConnectionState.DISCONNECTED;

				synchronized (connectionListeners) {
					for (ConnectionStateListener l : connectionListeners) {
						l.onConnectionState(ConnectionState.DISCONNECTED);
					}
				}
				// DISCONNECTING stops this service and releases the app wake lock, which pairs
				// with the acquire in stop.
				stopSelf();
				System.out.println("Scrambl3Service::VpnStateChanged() Scrambl3 service has stopped since VPN DISCONNECTING.");

				System.out.println("Scrambl3Service::VpnStateChanged() Releasing wake lock.");
				app.wakeLock.release();
				break;
			// Other states only update vpnAddress.
			default:
		}
	}

	/**
	 * Takes the app wake lock so the device stays awake while SIP shuts down; the callers here
	 * ignore the returned value.
	 */
	public int stop() {
		System.out.println("Scrambl3Service::stop() Aquiring wake lock.");
		app.wakeLock.acquire();

		shutdownSipService();
		System.out.println("Scrambl3Service::stop() Scrambl3Service has stopped.");
		return START_STICKY;
	}

	/**
	 * Fans the new background out to every registered listener under the list's lock.
	 */
	@Override
	public void notifyBackgroundChanged(BitmapDrawable dr) {
		synchronized (backgroundListeners) {
			for (BackgroundListener l : backgroundListeners) {
				l.onBackgroundChanged(dr);
			}
		}
	}

	/**
	 * Incoming calls from the SIP service go to every call listener under the list's lock.
	 */
	@Override
	public void onIncomingCall(final Scrambl3Call c) {
		synchronized (callListeners) {
			for (CallListener l : callListeners) {
				l.onCallChanged(c);
			}
		}

	}

	/**
	 * Removing first keeps each listener in the list once and moves a re-added one to the end.
	 */
	public void addBackgroundListener(BackgroundListener l) {
		synchronized (backgroundListeners) {
			backgroundListeners.remove(l);
			backgroundListeners.add(l);
		}
	}

	/**
	 * The new listener hears the current call at once, which is null when there is none.
	 */
	public void addCallListener(CallListener l) {
		synchronized (callListeners) {
			callListeners.remove(l);
			callListeners.add(l);
			l.onCallChanged(pjsua2Service.currentCall);
		}
	}

	/**
	 * A new listener gets the current state at once, which is DISCONNECTED before any VPN event.
	 */
	public void addConnectionListener(ConnectionStateListener l) {
		synchronized (connectionListeners) {
			connectionListeners.remove(l);
			connectionListeners.add(l);
			l.onConnectionState(connectionState);
		}
	}

	public void addLogoListener(LogoListener l) {
		synchronized (logoListeners) {
			logoListeners.remove(l);
			logoListeners.add(l);
		}
	}

	public void registerLogoutReceiver(LogoutListener l) {
		System.out.println("Scrambl3Service::registerLogoutReceiver()");
		logoutListener = l;
	}

	/**
	 * Unlike most lists here, this one and the Wi-Fi list are changed and walked without a lock.
	 */
	public void addNetworkTypeListener(NetworkTypeListener l) {
		networkTypeListeners.remove(l);
		networkTypeListeners.add(l);
		l.onNetworkType(networkType);
	}

	public void addWifiSignalListener(WifiSignalListener l) {
		wifiSignalListeners.remove(l);
		wifiSignalListeners.add(l);
		l.onWifiSignalChanged(wifiRssi);
	}

	/**
	 * Reports the last registration status at once; both values are null before the first status
	 * change.
	 */
	public void addSipListener(SipStateListener l) {
		synchronized (sipListeners) {
			sipListeners.remove(l);
			sipListeners.add(l);
			l.onSipState(sipStatus, sipStatusMessage);
		}
	}

	/**
	 * Fed by PresenceService, first with "PING" during registration; stores the values and passes
	 * them to every address listener.
	 */
	@Override
	public void onPing(String address, long time) {
		lastAddress = address;
		lastPingTime = time;

		synchronized (addressListeners) {
			for (AddressListener l : addressListeners) {
				l.onAddressChanged(address, time);
			}
		}
	}

	@Override
	public void onRegStatusChanged(pjsip_status_code status, final String statusText) {
		sipStatus = status;
		sipStatusMessage = statusText;

		System.out.println("Scrambl3Service::sipStateChanged() SIP State changed to " + status + "-"
				+ statusText + ".");

		// Example: logged in, activityCount 0 and no call means that after 3000 ms the VPN is shut
		// down if it is still CONNECTED; when logged out the VPN stops at once.
		if (status == pjsip_status_code.PJSIP_SC_GONE) {
			if (app.getHelper().isLoggedIn()) {
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						System.out.println("Scrambl3Service::sipStateChanged() delayed activityCount is "
								+ app.activityCount + "; screen active is " + screenReceiver.screenOn
								+ "; current call is " + pjsua2Service.currentCall + ".");

						// Idle means no current call and either no counted activity or the screen
						// off, so with two activities open but the screen off the VPN still stops.
						if ((app.activityCount == 0 && pjsua2Service.currentCall == null) || (!screenReceiver.screenOn && pjsua2Service.currentCall == null)) {
							if (app.vpnService.currentState == CharonVpnService.State.CONNECTED) {
								System.out.println("Scrambl3Service::sipStateChanged() App not in use. Terminating VPN service.");
								stopVpn();
							}
						} else {
							System.out.println("Scrambl3Service::sipStateChanged() App in use. Keeping VPN service active.");
						}
					}

				}, 3000);
			} else {
				stopVpn();
			}
		} else if (status == pjsip_status_code.PJSIP_SC_OK) {
			// On OK, the same idle test runs after 3 s and stop shuts SIP down. Only other
			// statuses reach the SIP listeners.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					KeyguardManager myKM =
							(KeyguardManager) getSystemService(
									Context.KEYGUARD_SERVICE);
					if (myKM.inKeyguardRestrictedInputMode()) {

					}
					System.out.println("Scrambl3Service::sipStateChanged() delayed activityCount is "
							+ app.activityCount + "; screen active is " + screenReceiver.screenOn
							+ "; current call is " + pjsua2Service.currentCall + ".");

					if ((app.activityCount == 0 && pjsua2Service.currentCall == null) || (!screenReceiver.screenOn && pjsua2Service.currentCall == null)) {

						System.out.println("Scrambl3Service::sipStateChanged() App not in use. Terminating service.");

						stop();
					} else {
						System.out.println("Scrambl3Service::sipStateChanged() App in use. Keeping service active.");
					}
				}
			}, 3000);
		} else {
			synchronized (sipListeners) {
				for (SipStateListener l : sipListeners) {
					l.onSipState(status, statusText);
				}
			}
		}
	}

	/**
	 * Logs in only when needed; on a successful login, or when already logged in, starts this
	 * service so its onStartCommand can start the VPN. Returns the login result, or true when no
	 * login was needed.
	 */
	public boolean connectVpn(String username, String password, String hostname,
			boolean newSession) {
		boolean bRet = false;

		if (!(app.getHelper().isLoggedIn())) {
			bRet = app.getHelper().login(username, password, hostname, newSession);
			if (bRet) {
				getApplicationContext().startService(
						new Intent(getApplicationContext(), getClass()));
			}
		} else {
			getApplicationContext().startService(
					new Intent(getApplicationContext(), getClass()));
			bRet = true;
		}
		return bRet;
	}

	public void onNoNetwork() {
		networkType = "NONE";

		for (NetworkTypeListener l : networkTypeListeners) {
			l.onNetworkType("NONE");
		}
		networkLost = true;
	}

	@Override
	public void notifyLogoChanged(BitmapDrawable dr) {
		synchronized (logoListeners) {
			for (LogoListener l : logoListeners) {
				l.onLogoChanged(dr);
			}
		}
	}

	public void removeBackgroundListener(BackgroundListener l) {
		synchronized (backgroundListeners) {
			backgroundListeners.remove(l);
		}
	}

	public void removeCallListener(CallListener l) {
		synchronized (callListeners) {
			callListeners.remove(l);
		}
	}

	public void removeConnectionListener(ConnectionStateListener l) {
		synchronized (connectionListeners) {
			connectionListeners.remove(l);
		}
	}

	public void unregisterLogoutReceiver(LogoutListener l) {
		System.out.println("Scrambl3Service::unregisterLogoutReceiver()");
		if (logoutListener == l) logoutListener = null;
	}

	public void removeNetworkTypeListener(NetworkTypeListener l) {
		networkTypeListeners.remove(l);
	}

	public void removeWifiSignalListener(WifiSignalListener l) {
		wifiSignalListeners.remove(l);
	}

	public void removeSipListener(SipStateListener l) {
		synchronized (sipListeners) {
			sipListeners.remove(l);
		}

	}

	/**
	 * Wi-Fi restarts the VPN only after a recorded loss, while mobile restarts it whenever the
	 * connection state is DISCONNECTED.
	 */
	public void onWifiConnected() {
		networkType = "WIFI";

		if (app.getHelper().isLoggedIn() && networkLost) {
			startVpnService();
		}

		for (NetworkTypeListener l : networkTypeListeners) {
			l.onNetworkType("WIFI");
		}
		networkLost = false;
	}

	public void removeLogoListener(LogoListener l) {
		synchronized (logoListeners) {
			logoListeners.remove(l);
		}
	}

	public void onMobileConnected() {
		networkType = "MOBILE";

		if (app.getHelper().isLoggedIn() && connectionState == ConnectionState.DISCONNECTED) {
			startVpnService();
		}

		for (NetworkTypeListener l : networkTypeListeners) {
			l.onNetworkType("MOBILE");
		}
		networkLost = false;
	}

	/**
	 * Skips the start when the bound VPN service already reports CONNECTED; an unbound one is
	 * always started.
	 */
	public void startVpnService() {
		System.out.println("Scrambl3Service::startVPNService().");
		if (app.vpnService == null ||
				app.vpnService.currentState != CharonVpnService.State.CONNECTED) {
			getApplicationContext().startService(
					new Intent(getApplicationContext(), CharonVpnService.class));
		}
	}

	/**
	 * Uses the static reference, so the VPN binding must have connected.
	 */
	public void stopVpn() {
		vpnService.shutdown();
		serviceRunning = false;
	}

	/**
	 * Order matters: the helper logs out before stop, so shutdownSipService reads logged-out and
	 * passes true to shutdown.
	 */
	public void logout() {
		if (logoutListener != null) logoutListener.onLogout();

		app.getHelper().logout();
		stop();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private final IBinder binder = new LocalBinder();

	@Override
	public void onCreate() {
		// instance is set first because the service connections below use it when their callbacks
		// arrive.
		instance = this;
		app = (Scrambl3) getApplicationContext();
		app.scrambl3Service = instance;
		mainHandler = new Handler();

		contacts = new ContactsDatabaseAdapter(
				getApplicationContext());
		contacts.open();

		System.out.println("Scrambl3Service::onCreate().");
		providerHost = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("service_provider", "provider.example");
		if (providerHost.compareTo("") == 0)
			providerHost = "www.provider.example";

		authClient = new AuthClient(app, providerHost, this);
		providerClient = new ProviderClient(app, providerHost, this);

		// BIND_AUTO_CREATE creates each service if needed; the connection callbacks arrive later
		// on the main thread.
		getApplicationContext().bindService(
				new Intent(getApplicationContext(), CharonVpnService.class),
				vpnConnection, Context.BIND_AUTO_CREATE);
		getApplicationContext().bindService(
				new Intent(getApplicationContext(), pjsua2Service.class), sipConnection,
				Context.BIND_AUTO_CREATE);
		getApplicationContext().bindService(
				new Intent(getApplicationContext(), PresenceService.class),
				presenceConnection, Context.BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		screenReceiver = new ScreenReceiver();
		registerReceiver(screenReceiver, filter);

		// The network type and Wi-Fi signal are read here, so listeners that register before any
		// broadcast still get a value.
		networkType = NetworkReceiver.networkType(this);
		wifiRssi = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getRssi();
		IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		networkFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		networkReceiver = new NetworkReceiver(this);
		registerReceiver(networkReceiver, networkFilter);
	}

	@Override
	public void onDestroy() {

		unregisterReceiver(screenReceiver);
		unregisterReceiver(networkReceiver);
		contacts.getDatabase().close();

		// Listeners are removed before unbinding, since unbinding does not call onServiceDisconnected.
		if (vpnService != null) vpnService.unregisterListener(this);
		if (sipService != null) {
			sipService.removeRegStateListener(this);
			sipService.removeIncomingCallListener(this);
		}
		if (presenceService != null) presenceService.removeListener(this);
		getApplicationContext().unbindService(vpnConnection);
		getApplicationContext().unbindService(sipConnection);
		getApplicationContext().unbindService(presenceConnection);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("Scrambl3Service::onStartCommand().");
		// Example: CONNECTED with SIP status DOES_NOT_EXIST_ANYWHERE restarts only SIP with the
		// stored address; any other SIP status leaves things as they are.
		if (connectionState == ConnectionState.DISCONNECTED) {
			System.out.println("Scrambl3Service::onStartCommand() VPN is not connected. Starting VPN...");
			startVpnService();
		} else if (connectionState == ConnectionState.CONNECTED) {
			if (sipStatus == pjsip_status_code.PJSIP_SC_DOES_NOT_EXIST_ANYWHERE) {
				System.out.println("Scrambl3Service::onStartCommand() VPN is connected but SIP is offline. Starting SIP...");
				startSipService(vpnAddress);
			}
		} else if (connectionState == ConnectionState.ERROR) {
			System.out.println("Scrambl3Service::onStartCommand() VPN is not connected because of previous error. Attempting to start VPN again...");
			startVpnService();
		} else {
			System.out.println("Scrambl3Service::onStartCommand() Services already active. Doing nothing for start command.");
		}
		return START_STICKY;
	}

	/**
	 * Returning false means onRebind is not called when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return false;
	}

}
