/*
 * Checks the status screen of a logged-in user on Wi-Fi, and its VPN reset. Setup makes Wi-Fi the
 * active network with an RSSI of -62 before the Device is created, so that state is already in
 * place when the service starts. The reset test uses a VPN state listener to record each state
 * together with the screen's VPN text at that moment.
 */
package com.dravitia.scrambl3.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravitia.scrambl3.Device;
import com.dravitia.scrambl3.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.strongswan.android.logic.CharonVpnService;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
	private Device device;
	/**
	 * Set by the test so text can read views from it.
	 */
	private Status status;

	@Before
	public void setUp() throws Exception {
		// The device is on Wi-Fi at -62 dBm when the service starts.
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setRssi(-62);
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		device = new Device();
	}
	@After public void tearDown() throws Exception { device.shutdown(); }

	private String text(int id) {
		return ((TextView) status.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheStateAndResetsTheVpn() throws Exception {
		device.login("alice", "pw");
		status = device.open(Status.class, null);
		assertEquals("alice", text(R.id.userName2));
		assertEquals("localhost:" + device.provider.getHttpsPort(), text(R.id.serverName2));
		assertEquals("1.0", text(R.id.versionName));
		assertEquals("OK", text(R.id.statussip1));
		assertEquals("ONLINE", text(R.id.statusVpn2));
		// The network type comes from the active network set in setUp.
		assertEquals("WiFi", text(R.id.statusNet));
		// Robolectric's level is the top one unless a test sets another.
		assertEquals("Level 4 (-62)", text(R.id.WifiNetText));

		List<String> seen = new ArrayList<>();
		// Each callback records the new state and what the screen shows at that moment, so the
		// screen is checked at every step.
		device.service(CharonVpnService.class).registerListener((s, a) -> seen.add(s + " " + text(R.id.statusVpn2)));
		ViewGroup screen = (ViewGroup) status.findViewById(R.id.versionName).getParent();
		// The reset button is reached as the last child of the layout that holds versionName.
		screen.getChildAt(screen.getChildCount() - 1).performClick();
		device.run();
		// The screen stays OFFLINE while disconnecting, disconnected and connecting, and turns
		// ONLINE only once connected.
		assertEquals(List.of("DISCONNECTING OFFLINE", "DISCONNECTED OFFLINE", "CONNECTING OFFLINE", "CONNECTED ONLINE"), seen);
		// Reset before the service connects.
		Robolectric.buildActivity(Status.class).create().get().testResetVPN(null);
	}
}
