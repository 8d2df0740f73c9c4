/*
 * Robolectric tests of how the app reacts to system broadcasts. Screen off tears SIP down. Losing
 * the network swaps the black book for the NoNetwork screen, and Wi-Fi brings it back. The Status
 * screen shows the network type and Wi-Fi level and closes when the network goes. network() sets
 * the active network through the ConnectivityManager shadow, broadcasts CONNECTIVITY_ACTION, then
 * runs the device, so the app's receivers have acted before a test asserts.
 */
package com.dravitia.scrambl3.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.dravitia.scrambl3.Device;
import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.pjsua2.pjsua2Service;
import com.dravitia.scrambl3.ui.BlackBookList;
import com.dravitia.scrambl3.ui.NoNetwork;
import com.dravitia.scrambl3.ui.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	private Device device;

	@Before public void setUp() throws Exception { device = new Device(); }
	@After public void tearDown() throws Exception { device.shutdown(); }

	/** The active network becomes Wi-Fi or none, and the system says so. */
	private void network(boolean wifi) {
		// False gives a null NetworkInfo, meaning no active network; true gives a connected Wi-Fi
		// network.
		NetworkInfo info = !wifi ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		device.run();
	}

	@Test
	public void screenOffShutsSipDown() throws Exception {
		device.login("alice", "pw");
		pjsua2Service sip = device.service(pjsua2Service.class);
		// Login leaves the SIP service with an endpoint; the screen-off broadcast must clear both
		// it and the account.
		assertNotNull(sip.endpoint);
		device.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		device.run();
		assertNull(sip.endpoint);
		assertNull(sip.account);
	}

	@Test
	public void networkLossOpensNoNetworkAndWifiReturnsToTheBlackBook() throws Exception {
		device.login("alice", "pw");
		BlackBookList book = device.open(BlackBookList.class, null);
		network(false);
		assertTrue(book.isFinishing());
		// The activity started when the black book finished is opened, and it must be NoNetwork.
		Activity noNetwork = device.openNext();
		assertEquals(NoNetwork.class, noNetwork.getClass());
		network(true);
		assertTrue(noNetwork.isFinishing());
		// Once Wi-Fi is back, NoNetwork finishes and the black book is the activity started next.
		assertEquals(BlackBookList.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
		device.closeReleases(noNetwork);
	}

	@Test
	public void statusShowsTheNetworkAndWifiLevelAndClosesWithoutNetwork() throws Exception {
		Status status = device.open(Status.class, null);
		TextView type = status.findViewById(R.id.statusNet);
		network(true);
		assertEquals("WiFi", type.getText().toString());
		// Robolectric's level is this share of the top level: -70 dBm is level 2 of 0..4 on a device.
		ShadowWifiManager.setSignalLevelInPercent(0.5f);
		// The RSSI broadcast carries -70; the text shows the level, then the raw value in
		// brackets.
		device.app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -70));
		device.run();
		assertEquals("Level 2 (-70)", ((TextView) status.findViewById(R.id.WifiNetText)).getText().toString());
		assertFalse(status.isFinishing());
		network(false);
		// Without a network the type reads UNKNOWN and Status finishes.
		assertEquals("UNKNOWN", type.getText().toString());
		assertTrue(status.isFinishing());
	}
}
