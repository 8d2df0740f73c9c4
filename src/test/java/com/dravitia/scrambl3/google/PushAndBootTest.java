/*
 * Robolectric tests of push messages, token refresh and the boot receiver, each of which acts only
 * for a logged-in user. push() calls the FCM listener's onStartCommand directly with a "body"
 * extra, which the push stub hands on as a RemoteMessage. nextStartedService() takes the next
 * service start from Robolectric's queue, so each check consumes the start it looks at.
 */
package com.dravitia.scrambl3.google;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;

import com.dravitia.scrambl3.Device;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.ui.BlackBookList;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class PushAndBootTest {
	private Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		device.run();
	}

	@After
	public void tearDown() throws Exception {
		device.shutdown();
	}

	private void push(String body) {
		// A flags value of 0 and a start id of 1 are enough for a single delivery.
		device.service(Scrambl3FcmListenerService.class).onStartCommand(new Intent().putExtra("body", body), 0, 1);
	}

	private String nextStartedService() {
		Intent next = shadowOf(device.app).getNextStartedService();
		// Null means no service was started since the last check.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void checkinAndDataAvailStartTheServiceOnlyWhenLoggedIn() throws Exception {
		push("CHECKIN");
		// CHECKIN before login must start nothing.
		assertNull(nextStartedService());
		device.login("alice", "secret1");
		for (String body : new String[] { "CHECKIN", "DATAAVAIL" }) {
			push(body);
			// The push body is the assertion message, so a failure names which push did not start
			// the service.
			assertEquals(body, Scrambl3Service.class.getName(), nextStartedService());
		}
	}

	@Test
	public void logoutPushLogsOutThenEndsTheProcess() throws Exception {
		push("LOGOUT");
		// LOGOUT with nobody logged in must not end the process.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		device.login("alice", "secret1");
		push("LOGOUT");
		assertFalse(device.app.getHelper().isLoggedIn());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void tokenRefreshLogsTheToken() {
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Printed output is captured to find the token; the finally block restores the console
		// even if the start throws.
		System.setOut(new PrintStream(log, true));
		try {
			device.service(InstanceIdService.class).onStartCommand(new Intent(), 0, 1);
		} finally {
			System.setOut(console);
		}
		// The stub keeps its id and token in preferences once made, so this call reads the same
		// token the service logged.
		assertTrue(log.toString().contains("(" + FirebaseInstanceId.getInstance().getToken() + ")"));
	}

	@Test
	public void bootStartsTheServiceOrAsksForConsentOnlyWhenLoggedIn() throws Exception {
		// Robolectric registers no manifest receivers here, so the boot broadcast is delivered by hand.
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		new BootupReceiver().onReceive(device.app, boot);
		assertNull(nextStartedService());
		assertNull(shadowOf(device.app).getNextStartedActivity());

		device.login("alice", "secret1");
		new BootupReceiver().onReceive(device.app, boot);
		// While VpnService.prepare still gives an intent, meaning consent is still needed, boot
		// opens the black book instead of starting the service.
		assertNull(nextStartedService());
		assertEquals(BlackBookList.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());

		// A null prepare result means consent is already given, so boot now starts the service.
		ShadowVpnService.setPrepareResult(null);
		new BootupReceiver().onReceive(device.app, boot);
		assertEquals(Scrambl3Service.class.getName(), nextStartedService());
	}
}
