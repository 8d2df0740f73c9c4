/*
 * Robolectric tests of when the SIP service registers and unregisters, checked through the
 * registration statuses it reports. Setup logs in, records every reported status in order in
 * states, and sets up a far-end account bob whose incoming messages always fail. Tests log out,
 * fail a send, leave the app idle, keep a call ringing or rotate the screen, then compare states
 * and the VPN state. idle3s() moves the main looper 3 s ahead; in the shown tests the first idle
 * period stops SIP and the next stops the VPN.
 */
package com.dravitia.scrambl3.pjsua2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.pjsip.pjsua2.pjsip_status_code.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dravitia.scrambl3.Device;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.ui.Status;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.strongswan.android.logic.CharonVpnService;

@RunWith(RobolectricTestRunner.class)
public class SipStateTest {
	private Device device;
	/**
	 * Every status is recorded in report order; once setup returns the tests expect a single OK.
	 */
	private final List<pjsip_status_code> states = new ArrayList<>();
	// The far end fails every message, so a send to it fails.
	private final Account bob = new Account() {
		@Override
		public void onInstantMessage(OnInstantMessageParam prm) {
			throw new IllegalStateException("488 Not Acceptable Here");
		}
	};

	@Before
	public void setUp() throws Exception {
		device = new Device();
		device.login("alice", "secret");
		device.service(pjsua2Service.class).addRegStateListener((status, reason) -> states.add(status));
		device.farEnd(bob, "bob");
	}

	@After
	public void tearDown() throws Exception {
		device.shutdown();
	}

	@Test
	public void registersOnStartAndUnregistersOnLogout() throws Exception {
		assertEquals(List.of(PJSIP_SC_OK), states);
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			device.service(Scrambl3Service.class).logout();
			device.run();
		} finally {
			System.setOut(console);
		}
		// Logout reports a second OK, then GONE, then DOES_NOT_EXIST_ANYWHERE.
		assertEquals(List.of(PJSIP_SC_OK, PJSIP_SC_OK, PJSIP_SC_GONE, PJSIP_SC_DOES_NOT_EXIST_ANYWHERE), states);
		// The unregistration is also printed to the console, which is captured around the logout.
		assertTrue(out.toString().contains("<sips:alice@127.0.0.1> unregistered"));
		assertEquals(CharonVpnService.State.DISCONNECTED, device.app.vpnService.currentState);
		// After logout a call from bob to alice fails with Not Found.
		assertEquals("Not Found", bobCallsAlice().getInfo().getLastReason());
	}

	@Test
	public void reRegistersAfterAFailedSend() throws Exception {
		// Bob's handler throws, so this send fails; the second OK shows the service registered
		// again.
		device.app.voipService.sendMessage("bob", "hello");
		device.run();
		assertEquals(List.of(PJSIP_SC_OK, PJSIP_SC_OK), states);
	}

	@Test
	public void idleSipStopsThenTheVpn() throws Exception {
		// After the first idle period SIP has unregistered but the VPN is still connected.
		idle3s();
		assertEquals(List.of(PJSIP_SC_OK, PJSIP_SC_GONE, PJSIP_SC_DOES_NOT_EXIST_ANYWHERE), states);
		assertEquals(CharonVpnService.State.CONNECTED, device.app.vpnService.currentState);
		idle3s();
		// The second idle period takes the VPN down while the user stays logged in.
		assertEquals(CharonVpnService.State.DISCONNECTED, device.app.vpnService.currentState);
		assertTrue(device.app.getHelper().isLoggedIn());
		assertEquals("Not Found", bobCallsAlice().getInfo().getLastReason());
	}

	@Test
	public void callInProgressKeepsSip() throws Exception {
		// The call is left ringing (EARLY state), and that alone keeps registration and the VPN
		// through the idle period.
		Call call = bobCallsAlice();
		idle3s();
		assertEquals(List.of(PJSIP_SC_OK), states);
		assertEquals(pjsip_inv_state.PJSIP_INV_STATE_EARLY, call.getInfo().getState());
		assertEquals(CharonVpnService.State.CONNECTED, device.app.vpnService.currentState);
	}

	@Test
	public void rotatingTheOnlyScreenKeepsSip() throws Exception {
		ActivityController<Status> screen = Robolectric.buildActivity(Status.class).setup();
		device.run();
		// The old screen is destroyed before the new one is made.
		screen.recreate();
		device.run();
		// Recreating the only screen must not unregister.
		assertEquals(List.of(PJSIP_SC_OK), states);
		// Destroying the last screen unregisters at once, with no idle wait.
		screen.pause().stop().destroy();
		device.run();
		assertEquals(List.of(PJSIP_SC_OK, PJSIP_SC_GONE, PJSIP_SC_DOES_NOT_EXIST_ANYWHERE), states);
	}

	private Call bobCallsAlice() throws Exception {
		Call call = new Call(bob, -1);
		// The call goes to alice's SIP URI at the loopback address.
		call.makeCall("<sips:alice@127.0.0.1>", new CallOpParam(true));
		device.run();
		return call;
	}

	private void idle3s() {
		// Main-looper tasks due within the next 3 s run, including delayed ones.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		device.run();
	}
}
