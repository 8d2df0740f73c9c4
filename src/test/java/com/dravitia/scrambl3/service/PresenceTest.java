package com.dravitia.scrambl3.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dravitia.scrambl3.Device;
import com.dravitia.scrambl3.ui.BlackBookList;
import com.dravitia.scrambl3.ui.UserLogin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PresenceTest {
	private Device device;
	/**
	 * Copy-on-write because the listener writes from the service's thread while the test thread
	 * reads.
	 */
	private final List<String> heard = new CopyOnWriteArrayList<>();
	private final PrintStream console = System.out;
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();

	private final PresenceService.PresenceListener ear = new PresenceService.PresenceListener() {
		public void onPing(String address, long time) {}

		public void onMessage(String command, String from) {
			// Delivery off the main thread is marked in the entry, so any list comparison in these
			// tests fails if a message is not handed to the main thread.
			heard.add(command + " " + from + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off the main thread"));
		}
	};

	@Before
	public void setUp() throws Exception {
		device = new Device();
		device.login("alice", "secret1");
		device.service(PresenceService.class).addListener(ear);
		System.setOut(new PrintStream(log, true));
	}

	@After
	public void tearDown() throws Exception {
		System.setOut(console);
		device.shutdown();
	}

	/** A datagram to the presence port at the VPN address, from the given address. */
	private void send(String from, String text) throws Exception {
		// Port 0 takes any free port, at the chosen sender address.
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getByName(from))) {
			// text.length() equals the byte count only because these texts are ASCII.
			s.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName("127.0.0.1"), 1111));
		}
	}

	@Test
	public void serverPresenceReachesListenersAndNumberedOnesAreAcked() throws Exception {
		// A trailing number asks for an ACK; the listener hears the command and name without it.
		send("127.0.0.1", "ONLINE bob 42");
		send("127.0.0.1", "OFFLINE carol");
		send("127.0.0.1", "IGNORE dave");
		device.waitFor("three presence messages", () -> heard.size() == 3);
		assertEquals(List.of("ONLINE bob", "OFFLINE carol", "IGNORE dave"), heard);
		// The ACK goes to the server's port 1111, which at 127.0.0.1 is the service's own socket.
		device.waitFor("the ACK", () -> log.toString().contains("Presence received ACK 42\n."));
	}

	@Test
	public void otherSendersShortAndUnknownMessagesAreDropped() throws Exception {
		send("127.0.0.2", "ONLINE eve");
		send("127.0.0.1", "ONLINE");
		send("127.0.0.1", "HELLO frank");
		send("127.0.0.1", "IGNORE dave");
		device.waitFor("a presence message", () -> !heard.isEmpty());
		// IGNORE dave is sent last, so once it is heard the three before it were read and dropped.
		assertEquals(List.of("IGNORE dave"), heard);
	}

	@Test
	public void logoutFromServerLogsOutAndOpensBlackBook() throws Exception {
		send("127.0.0.1", "LOGOUT");
		device.waitFor("logout", () -> !device.app.getHelper().isLoggedIn());
		device.waitFor("the black book", () -> shadowOf(device.app).peekNextStartedActivity() != null);
		// A start from outside an activity needs a new task.
		assertNotEquals(0, shadowOf(device.app).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// The black book opened after a logout finishes at once and starts UserLogin.
		Activity book = device.openNext();
		assertEquals(BlackBookList.class, book.getClass());
		assertTrue(book.isFinishing());
		assertEquals(UserLogin.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aServiceMadeAgainListensAgainAndAFailedBindKillsNoThread() throws Exception {
		List<Throwable> died = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Any uncaught exception on any thread is collected, so a failed bind that killed a thread
		// shows up.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> died.add(e));
		try {
			// The running service holds the port, so this one cannot bind.
			start().onDestroy();
			PresenceService first = device.service(PresenceService.class);
			// The listener is removed from the first service, so only the new one can deliver the
			// next message.
			first.removeListener(ear);
			first.onDestroy();
			// The old thread must print that it was interrupted before a new service tries to take
			// the port.
			device.waitFor("the old thread to end", () -> log.toString().contains("thread interrupted"));
			PresenceService again = start();
			again.addListener(ear);
			send("127.0.0.1", "ONLINE bob");
			device.waitFor("presence at the new service", () -> heard.contains("ONLINE bob"));
			again.onDestroy();
			// Neither the failed bind nor the restart may have left an uncaught exception.
			assertEquals(List.of(), died);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	private PresenceService start() {
		PresenceService s = Robolectric.buildService(PresenceService.class).create().get();
		// The service binds to the address in clientVpnAddress, here the same loopback address the
		// server uses.
		s.onStartCommand(new Intent().putExtra("clientVpnAddress", "127.0.0.1"), 0, 1);
		return s;
	}
}
