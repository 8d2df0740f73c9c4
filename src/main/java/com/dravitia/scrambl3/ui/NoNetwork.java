/*
 * Holds the user on a no-network screen until the network returns. onCreate binds Scrambl3Service;
 * when bound, the screen listens for network types and background images and takes its first
 * background from the service. Any network type other than "NONE" opens BlackBookList and finishes
 * this screen. The network listener is removed in onStop and added back in onRestart, while the
 * background listener stays until onDestroy or disconnection.
 */
package com.dravitia.scrambl3.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RelativeLayout;

import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.service.Scrambl3Service;

public class NoNetwork extends Activity implements Scrambl3Service.BackgroundListener, Scrambl3Service.NetworkTypeListener {
	/**
	 * Set in onCreate before binding, because the connection callbacks register this field rather
	 * than this.
	 */
	private NoNetwork instance;
	private Scrambl3Service service;
	private RelativeLayout layout;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			synchronized (this) {
				service = ((Scrambl3Service.LocalBinder) binder).getService();
				System.out.println("dorvik NoNetwork has bound Scrambl3Service.");
				// layout is already assigned here: binding callbacks are delivered on the main
				// thread after the onCreate that binds has returned, and that onCreate also looks
				// up the layout.
				service.addNetworkTypeListener(instance);
				service.addBackgroundListener(instance);

				// The background is taken from the service at bind time; later images come through
				// onBackgroundChanged.
				layout.setBackground(service.authClient.backgroundDrawable);
			}
		}

		public void onServiceDisconnected(ComponentName cn) {
			synchronized (this) {
				service.removeNetworkTypeListener(instance);
				service.removeBackgroundListener(instance);
				service = null;
				System.out.println("dorvik NoNetwork has unbound Scrambl3Service.");
			}
		}
	};

	@Override
	public void onBackgroundChanged(final BitmapDrawable bitmapDrawable) {
		// Views may only be changed on the UI thread, so posting the change there lets the service
		// call this from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				layout.setBackground(bitmapDrawable);
			}
		});
	}

	@Override
	public void onNetworkType(final String networkType) {
		System.out.println("dorvik NoNetwork::networkStateChanged(" + networkType + ")");
		// Any value other than exactly "NONE" counts as the network being back.
		if (networkType.compareTo("NONE") != 0) {
			System.out.println("dorvik NoNetwork::networkStateChanged(" + networkType + ") starting BlackBookList");
			startActivity(new Intent(this.getApplicationContext(), BlackBookList.class));
			finish();
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		instance = this;

		super.onCreate(savedInstanceState);
		System.out.println("dorvik NoNetwork::onCreate()");

		this.getApplicationContext().bindService(new Intent(NoNetwork.this, Scrambl3Service.class), serviceConnection,
				Context.BIND_AUTO_CREATE);

		setContentView(R.layout.activity_no_network);

		layout = (RelativeLayout) findViewById(R.id.relativelayout);
	}

	@Override
	public void onNewIntent(Intent intent) {
		System.out.println("dorvik ***** NoNetwork::onNewIntent()");
	}

	@Override
	public void onRestart() {
		super.onRestart();

		System.out.println("dorvik NoNetwork::onRestart() scrambl3Service is " + service);

		// service is still null if the binding has not connected yet; in that case
		// onServiceConnected registers the listener itself.
		if (service != null) {
			service.addNetworkTypeListener(instance);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		System.out.println("dorvik NoNetwork::onStop() scrambl3Service is " + service);

		if (service != null) {
			service.removeNetworkTypeListener(instance);
		}

	}

	@Override
	public void onDestroy() {
		System.out.println("dorvik NoNetwork::onDestroy()");

		if (service != null) {
			service.removeNetworkTypeListener(instance);
			service.removeBackgroundListener(instance);
		}
		// Unbinding here needs no condition, because onCreate always binds.
		this.getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}
}
