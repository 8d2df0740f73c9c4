// Stand-in for the VPN service (a device-level host): it does not tunnel; started, it reports the
// connection with this machine's loopback address as the client address.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

public class CharonVpnService extends Service {
	public enum State {
		DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING, ERROR
	}

	public interface VpnStateListener {
		void VpnStateChanged(State state, String address);
	}

	public class LocalBinder extends Binder {
		public CharonVpnService getService() {
			return CharonVpnService.this;
		}
	}

	public static final String CLIENT_ADDRESS = "127.0.0.1";

	public State currentState = State.DISCONNECTED;
	private final IBinder binder = new LocalBinder();
	private final List<VpnStateListener> listeners = new ArrayList<VpnStateListener>();

	public void registerListener(VpnStateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void unregisterListener(VpnStateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (currentState != State.CONNECTED) {
			setState(State.CONNECTING);
			setState(State.CONNECTED);
		}
		return START_NOT_STICKY;
	}

	public void shutdown() {
		setState(State.DISCONNECTING);
		setState(State.DISCONNECTED);
		stopSelf();
	}

	private void setState(State state) {
		currentState = state;
		List<VpnStateListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<VpnStateListener>(listeners);
		}
		for (VpnStateListener l : copy) {
			l.VpnStateChanged(state, CLIENT_ADDRESS);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
