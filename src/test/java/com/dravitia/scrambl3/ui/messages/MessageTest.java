/*
 * Tests the chat screen for one peer under Robolectric. Alice logs in on a Device, and bob is a
 * second pjsua2 Account set up as the far end, so messages pass between them through the pjsua2
 * classes. Each test checks up to three outcomes: the conversation rows stored under ChatMessage's
 * URI, the rows the screen's list renders and the notifications posted for bob. setUp and tearDown
 * open and shut the device around every test, and tests call device.run after a send before
 * checking anything that depends on delivery status.
 */
package com.dravitia.scrambl3.ui.messages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.dravitia.scrambl3.Device;
import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.pjsua2.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.SendInstantMessageParam;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
	private Device device;
	/**
	 * Bodies bob receives, in arrival order; only the first test asserts on it.
	 */
	private final List<String> bobGot = new ArrayList<>();
	/**
	 * The pjsua2 Buddy delivers to the target account's onInstantMessage during the send, so bob
	 * records a body as soon as alice sends it.
	 */
	private final Account bob = new Account() {
		@Override
		public void onInstantMessage(OnInstantMessageParam prm) {
			bobGot.add(prm.getMsgBody());
		}
	};

	@Before
	public void setUp() throws Exception {
		device = new Device();
		device.login("alice", "secret1");
		device.farEnd(bob, "bob");
	}

	@After
	public void tearDown() throws Exception {
		device.shutdown();
	}

	private MessageActivity open(String name) {
		return device.open(MessageActivity.class, new Intent(device.app, MessageActivity.class).putExtra("name", name));
	}

	private void bobSends(String body) throws Exception {
		BuddyConfig cfg = new BuddyConfig();
		// The Buddy resolves this URI to a registered account; if none matches, the sender's
		// status is Not Found.
		cfg.setUri("<sips:alice@127.0.0.1>");
		Buddy buddy = new Buddy();
		buddy.create(bob, cfg);
		SendInstantMessageParam prm = new SendInstantMessageParam();
		prm.setContent(body);
		buddy.sendInstantMessage(prm);
		// The sender's status callback is deferred through Switch.later, so the device is run
		// before anything reads what alice stored.
		device.run();
	}

	/** The stored conversation with bob, each row as "box read body". */
	private List<String> stored() {
		List<String> rows = new ArrayList<>();
		// The path "bob" selects bob's conversation, and ascending date keeps rows in the order
		// they were sent.
		try (Cursor c = device.app.getContentResolver().query(ChatMessage.CONVERSATION_URI.buildUpon().appendPath("bob").build(), null, null, null, "date ASC")) {
			while (c.moveToNext()) {
				// For example, "2 1 hi bob" is type 2 (delivered), read 1, body "hi bob".
				rows.add(c.getInt(c.getColumnIndexOrThrow("type")) + " " + c.getInt(c.getColumnIndexOrThrow("read")) + " " + c.getString(c.getColumnIndexOrThrow("body")));
			}
		}
		return rows;
	}

	/** The rows the open conversation shows, once it shows n. */
	private List<View> shown(MessageActivity activity, int n) throws Exception {
		ListView list = activity.findViewById(R.id.conversationListView);
		// The adapter fills after the screen opens, so reading before the count reaches n would
		// see too few rows.
		device.waitFor(n + " rows", () -> list.getAdapter().getCount() == n);
		List<View> rows = new ArrayList<>();
		// A null convertView makes the adapter inflate a fresh view for each row, so the returned
		// views are never one recycled view.
		for (int i = 0; i < n; i++) rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	private void send(MessageActivity activity, String text) {
		((EditText) activity.findViewById(R.id.textdata)).setText(text);
		activity.findViewById(R.id.send_button).performClick();
	}

	@Test
	public void sentMessageIsQueuedThenDeliveredOrFailed() throws Exception {
		// Send before the binding connects sends nothing.
		ActivityController<MessageActivity> early = Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("name", "bob")).create();
		send(early.get(), "early");
		early.destroy();
		// The early activity leaves no row: the assert below expects only "hi bob".
		MessageActivity activity = open("bob");
		send(activity, " hi bob ");
		// This pumps the main looper until the send stores its row, at most 100 tasks, so the
		// queued state is seen before device.run delivers it.
		for (int i = 0; i < 100 && stored().isEmpty(); i++) ShadowLooper.runMainLooperOneTask();
		// The spaces around " hi bob " are trimmed, and type 6 marks the message as queued.
		assertEquals(List.of("6 1 hi bob"), stored());
		device.run();
		// Delivery updates the same row to type 2 instead of adding a second one.
		assertEquals(List.of("2 1 hi bob"), stored());
		assertEquals(List.of("hi bob"), bobGot);
		assertEquals("", ((EditText) activity.findViewById(R.id.textdata)).getText().toString());

		// Removing bob from the registered accounts makes the next send fail with Not Found, which
		// is stored as type 5 with the reason appended after " // ".
		bob.delete();
		send(activity, "still there?");
		device.run();
		assertEquals(List.of("2 1 hi bob", "5 1 still there? // Not Found"), stored());
		device.closeReleases(activity);
	}

	@Test
	public void receivedMessageIsStoredNotifiedAndReadWhenOpened() throws Exception {
		bobSends("hello alice");
		// An incoming message is stored as type 1 with read 0 until its conversation is opened.
		assertEquals(List.of("1 0 hello alice"), stored());
		NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no textnotification preference set, the notification's channel uses the default
		// notification sound.
		assertEquals(Uri.parse("content://settings/system/notification_sound"), tone(nm));
		// A message tone chosen later sounds for the next message.
		PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("textnotification", "content://media/internal/audio/media/7").commit();
		bobSends("hello again");
		// The sound is read from the channel of the newest notification, so the changed preference
		// must reach that channel.
		assertEquals(Uri.parse("content://media/internal/audio/media/7"), tone(nm));

		MessageActivity activity = open("bob");
		// Opening the conversation marks both messages read and cancels bob's notification.
		shown(activity, 2);
		assertNull(shadowOf(nm).getNotification("bob", "bob".hashCode()));
		assertEquals(List.of("1 1 hello alice", "1 1 hello again"), stored());
	}

	/** The sound of bob's message notification. */
	private static Uri tone(NotificationManager nm) {
		// Bob's notification is looked up with tag "bob" and id "bob".hashCode().
		Notification n = shadowOf(nm).getNotification("bob", "bob".hashCode());
		return nm.getNotificationChannel(n.getChannelId()).getSound();
	}

	@Test
	public void deleteOneMessageThenAll() throws Exception {
		bobSends("one");
		bobSends("two");
		bobSends("three");
		MessageActivity activity = open("bob");
		ListView list = activity.findViewById(R.id.conversationListView);
		// Row 1 is "two", the middle of the three messages.
		View second = shown(activity, 3).get(1);

		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(second, 1, 0));
		menu.performIdentifierAction(R.id.menu_delete_message, 0);
		shown(activity, 2);
		// Only "two" is gone; the others were marked read when the conversation opened.
		assertEquals(List.of("1 1 one", "1 1 three"), stored());

		MenuBuilder options = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(options);
		options.performIdentifierAction(R.id.menu_delete_messages, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Nothing is deleted until the confirmation dialog's positive button is clicked.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shown(activity, 0);
		assertEquals(List.of(), stored());
	}

	@Test
	public void attachButtonOpensPicker() {
		MessageActivity activity = open("bob");
		// The attach button is found by position, as the first sibling in the send button's
		// parent, so reordering that layout breaks this line.
		View attach = ((ViewGroup) activity.findViewById(R.id.send_button).getParent()).getChildAt(0);
		attach.performClick();
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void incomingRowsLeftOutgoingRightDeliveredOnlyWhenDelivered() throws Exception {
		// The four types: 1 incoming, 6 queued, 2 delivered, 5 failed.
		int[] boxes = { 1, 6, 2, 5 };
		for (int i = 0; i < 4; i++) {
			int box = boxes[i];
			// The time argument rises with i, so sorting by date keeps the rows in array order.
			device.app.getContentResolver().insert(ChatMessage.CONTENT_URI,
					new ChatMessage(box == 1 ? "bob" : "SELF", box == 1 ? "alice" : "bob", "bob", "m" + box, "text/plain", System.currentTimeMillis() + i, box, "bob").toContentValues());
		}
		List<View> rows = shown(open("bob"), 4);
		for (int i = 0; i < 4; i++) {
			View row = rows.get(i);
			boolean outgoing = boxes[i] != 1;
			TextView side = row.findViewById(outgoing ? R.id.text_view_right : R.id.text_view);
			assertEquals("m" + boxes[i], side.getText().toString());
			// Each row shows text on one side only, and the other side's view is gone.
			assertEquals(View.GONE, row.findViewById(outgoing ? R.id.text_view : R.id.text_view_right).getVisibility());
			String date = ((TextView) row.findViewById(R.id.dateViewss)).getText().toString();
			// Only the delivered type 2 row gets the "Delivered - " prefix; the message names the
			// failing type.
			assertEquals("box " + boxes[i], boxes[i] == 2, date.startsWith("Delivered - "));
			// The second date view has text only for incoming rows.
			assertEquals(!outgoing, ((TextView) row.findViewById(R.id.dateViewing)).getText().length() > 0);
		}
	}
}
