/*
 * Robolectric tests of small helpers: the call-type icon strip, the wakelock receiver's printed
 * marker, the mapping from codes to Disposition, and the connection tracker class a from the
 * play-services stubs. The tracker is used to bind PresenceService and hand back its local binder.
 */
package com.dravitia.scrambl3.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.provider.CallLog;

import com.dravitia.scrambl3.Device;
import com.dravitia.scrambl3.service.policy.Disposition;
import com.dravitia.scrambl3.ui.calllog.CallTypeIconsView;
import com.google.android.gms.common.a.a;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private Device device;

	@Before public void setUp() throws Exception { device = new Device(); }
	@After public void tearDown() throws Exception { device.shutdown(); }

	@Test
	public void callTypeIconsViewListsAndMeasuresItsIcons() {
		CallTypeIconsView view = new CallTypeIconsView(device.app);
		assertEquals(0, view.getCount());
		// Two 48 px icons with the 4 px margin between them.
		view.add(CallLog.Calls.INCOMING_TYPE);
		view.add(CallLog.Calls.MISSED_TYPE);
		// A measure spec of 0 is UNSPECIFIED with size 0, so the view picks its own size.
		view.measure(0, 0);
		assertEquals(2, view.getCount());
		// 48 + 4 + 48 = 100 px wide, and as tall as one icon.
		assertEquals(100, view.getMeasuredWidth());
		assertEquals(48, view.getMeasuredHeight());
		view.clear();
		view.measure(0, 0);
		// None of the three can be negative, so a zero sum means the count, width and height are
		// all zero.
		assertEquals(0, view.getCount() + view.getMeasuredWidth() + view.getMeasuredHeight());
	}

	@Test
	public void wakelockReceiverPrintsItsMarker() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			new Scrambl3WakelockReceiver().onReceive(device.app, new Intent());
		} finally {
			System.setOut(out);
		}
		// The receiver's printed output is captured and must contain this marker.
		assertTrue(printed.toString().contains("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@"));
	}

	@Test
	public void dispositionFromCode() {
		assertSame(Disposition.UNKNOWN, Disposition.fromCode(0));
		assertSame(Disposition.ALLOW, Disposition.fromCode(1));
		assertSame(Disposition.BLOCK, Disposition.fromCode(2));
		assertSame(Disposition.ISOLATE, Disposition.fromCode(3));
		// A code past 3 maps to no Disposition and gives null.
		assertNull(Disposition.fromCode(4));
	}

	@Test
	public void connectionTrackerBindsAndUnbinds() {
		// A one-slot array lets the anonymous connection hand back the binder.
		IBinder[] bound = new IBinder[1];
		ServiceConnection connection = new ServiceConnection() {
			@Override public void onServiceConnected(ComponentName name, IBinder binder) { bound[0] = binder; }
			@Override public void onServiceDisconnected(ComponentName name) { }
		};
		a tracker = a.a();
		// a.a() must give the same tracker on every call.
		assertSame(tracker, a.a());
		assertTrue(tracker.a(device.app, new Intent(device.app, PresenceService.class), connection, Context.BIND_AUTO_CREATE));
		// Running the device lets the service be created and onServiceConnected fill the slot.
		device.run();
		assertSame(device.service(PresenceService.class), ((PresenceService.LocalBinder) bound[0]).getService());
		// Unbinding through the tracker must reach Robolectric's record of unbound connections.
		tracker.a(device.app, connection);
		assertTrue(shadowOf(device.app).getUnboundServiceConnections().contains(connection));
	}
}
