/*
 * Tests the black book and group lists: the rows they show, their row buttons, long-press context
 * menus, options menus and log-out, and the add, edit and delete flows. Setup logs alice in and
 * inserts two contacts straight through the content provider: bob, aliased Bobby, under alice's
 * own client id, and dave, with no alias, under another owner's key. The black book lists only
 * Bobby while the group list shows both, as the expected row lists in each test reflect. Rows are
 * read from the alias views of the list's children, and waitForRows polls until they match because
 * the lists fill asynchronously.
 */
package com.dravitia.scrambl3.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitia.scrambl3.Device;
import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.data.BlackBook;
import com.dravitia.scrambl3.service.Scrambl3Service;
import com.dravitia.scrambl3.ui.incall.CallActivity;
import com.dravitia.scrambl3.ui.messages.MessageActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BlackBookTest {
	private Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		device.login("alice", "pw");
		add("alice", "bob", "Bobby");
		add("carol", "dave", "");
	}

	@After
	public void tearDown() throws Exception {
		device.shutdown();
	}

	private void add(String owner, String name, String alias) {
		ContentValues v = new ContentValues();
		// alice's contacts carry the app's own client id as uuid; any other owner gets its name
		// plus -key, so carol's row has uuid carol-key.
		v.put("uuid", owner.equals("alice") ? device.app.getHelper().clientId : owner + "-key");
		v.put("phoneName", name);
		v.put("alias", alias);
		v.put("scrambl3_name", owner);
		device.app.getContentResolver().insert(BlackBook.CONTENT_URI, v);
	}

	private static ListView list(Activity a) {
		return a.findViewById(R.id.blackBookListView);
	}

	/**
	 * Reads only the children the ListView has laid out, so the texts are the rows shown, in
	 * display order.
	 */
	private static List<String> rows(Activity a) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list(a).getChildCount(); i++)
			texts.add(((TextView) list(a).getChildAt(i).findViewById(R.id.contact_alias)).getText().toString());
		return texts;
	}

	private void waitForRows(Activity a, String... expected) throws Exception {
		// List.of keeps order, so the rows must match in the same order, not merely as a set.
		device.waitFor("rows " + List.of(expected), () -> rows(a).equals(List.of(expected)));
	}

	/** Opens the list and waits for its loader to show those rows. */
	private <A extends Activity> A open(Class<A> list, String... rows) throws Exception {
		A a = device.open(list, null);
		waitForRows(a, rows);
		return a;
	}

	private Intent next() {
		return shadowOf(device.app).getNextStartedActivity();
	}

	private void choose(Activity a, int item) {
		// The handled flag is not checked here; callers assert on the started screen or the dialog
		// instead.
		a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0);
		device.run();
	}

	/** Long-presses the row and chooses that item (0 edit, 1 delete) of its context menu; the menu's header. */
	private String longPress(Activity a, int row, int item) {
		list(a).getChildAt(row).performLongClick();
		device.run();
		// The context menu is shown as an AlertDialog, and its title is the row's alias, or its
		// name when it has none.
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(item);
		device.run();
		return shadowOf(menu).getTitle().toString();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run();
	}

	/** Each menu item (id, then the screen it opens) starts its screen. */
	private void checkMenu(Activity a, Object... itemsAndScreens) {
		// Arguments come in pairs, so i steps by 2: index i is the menu id and i + 1 the expected
		// class; an odd count throws ArrayIndexOutOfBoundsException at the last id.
		for (int i = 0; i < itemsAndScreens.length; i += 2) {
			choose(a, (Integer) itemsAndScreens[i]);
			assertEquals(((Class<?>) itemsAndScreens[i + 1]).getName(), next().getComponent().getClassName());
		}
	}

	/** Log out asks first, then logs the user out. */
	private void checkLogout(Activity a) {
		choose(a, R.id.menu_logout);
		assertEquals(a.getString(R.string.disconnect_and_incoming_explaination), message());
		ok();
		assertFalse(device.app.getHelper().isLoggedIn());
		assertTrue(a.isFinishing());
	}

	/** The first row's call button opens the call screen and calls bob; its message button opens bob's conversation. */
	private Intent checkRowButtons(Activity a) throws Exception {
		// A one-element array lets the anonymous Account set the flag, since inner classes can
		// only capture effectively final locals.
		boolean[] rang = { false };
		Account bob = new Account() {
			@Override
			public void onIncomingCall(OnIncomingCallParam prm) {
				rang[0] = true;
			}
		};
		// bob is set up as a far end before the click, since the test expects the call to reach
		// his onIncomingCall.
		device.farEnd(bob, "bob");
		list(a).getChildAt(0).findViewById(R.id.call_button).performClick();
		Intent call = next();
		assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
		device.run();
		assertTrue(rang[0]);
		// Consumes one more started activity, so the next read gets the message screen's intent.
		next();
		list(a).getChildAt(0).findViewById(R.id.message_button).performClick();
		Intent message = next();
		assertEquals(MessageActivity.class.getName(), message.getComponent().getClassName());
		assertEquals("bob", message.getStringExtra("name"));
		// Returned so callers can check its extras, such as phone_name.
		return call;
	}

	@Test
	public void blackBookListsTheUsersContactsWithItsMenuLongPressAndButtons() throws Exception {
		BlackBookList a = open(BlackBookList.class, "Bobby");
		// The call intent carries the alias, not the name, as its phone_name extra.
		assertEquals("Bobby", checkRowButtons(a).getStringExtra("phone_name"));
		longPress(a, 0, 0);
		Intent edit = next();
		assertEquals(EditContact.class.getName(), edit.getComponent().getClassName());
		assertEquals("bob", edit.getStringExtra("name"));
		assertEquals("Bobby", edit.getStringExtra("alias"));
		checkMenu(a, R.id.menu_add_contact, AddContact.class, R.id.menu_groups, BlackBookGroupList.class,
				R.id.menu_status, Status.class, R.id.menu_preferences, Preferences.class,
				R.id.menu_change_password, Password.class);
		checkLogout(a);
		// OK on the log-out question also starts the login screen.
		assertEquals(UserLogin.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void addContactStoresAndListsTheNameAndRefusesOwnDuplicateAndEmptyNames() throws Exception {
		BlackBookList a = open(BlackBookList.class, "Bobby");
		choose(a, R.id.menu_add_contact);
		AddContact add = (AddContact) device.openNext();
		TextView name = add.findViewById(R.id.nameofcontact);
		// Three refusals in turn: the user's own name, a name already in the book, and an empty
		// name, which the lookup does not find; OK on each leaves the add screen open.
		for (String[] refused : new String[][] { { "alice", "Cannot enter your own Scrambl3 name." },
				{ "bob", "Scrambl3 name already exists in your Black Book." }, { "", "Scrambl3 name was not found." } }) {
			name.setText(refused[0]);
			add.findViewById(R.id.Add_Contact_Button).performClick();
			// Waits for this message itself, not just any dialog, because the previous refusal's
			// dialog is still the latest one.
			device.waitFor(refused[1], () -> ShadowAlertDialog.getLatestAlertDialog() != null && message().equals(refused[1]));
			ok();
		}
		assertFalse(add.isFinishing());
		name.setText("erin");
		((TextView) add.findViewById(R.id.addNameofAliase)).setText("Erin");
		add.findViewById(R.id.Add_Contact_Button).performClick();
		// The new contact shows under its alias after Bobby, and the add screen closes.
		waitForRows(a, "Bobby", "Erin");
		assertTrue(add.isFinishing());
	}

	@Test
	public void editContactChangesTheAliasShownInTheList() throws Exception {
		BlackBookList a = open(BlackBookList.class, "Bobby");
		longPress(a, 0, 0);
		EditContact edit = (EditContact) device.openNext();
		// On the edit screen addNameofAliase shows the name and nameofcontact takes the new alias,
		// the reverse of how the add screen uses the same ids.
		assertEquals("bob", ((TextView) edit.findViewById(R.id.addNameofAliase)).getText().toString());
		((TextView) edit.findViewById(R.id.nameofcontact)).setText("Robert");
		edit.findViewById(R.id.Add_Contact_Button).performClick();
		waitForRows(a, "Robert");
	}

	@Test
	public void deleteRemovesTheContactFromEitherList() throws Exception {
		// A contact without an alias goes by its name in its row, call screen, menu and question.
		add("alice", "erin", "");
		BlackBookList a = open(BlackBookList.class, "Bobby", "erin");
		list(a).getChildAt(1).findViewById(R.id.call_button).performClick();
		assertEquals("erin", next().getStringExtra("phone_name"));
		// Item 1 is delete, and the menu's header is the name because erin has no alias.
		assertEquals("erin", longPress(a, 1, 1));
		assertEquals("Are you sure you want to remove erin from your black book?", message());
		ok();
		waitForRows(a, "Bobby");
		// Row 0 of the group list is Bobby, so deleting it leaves only dave, whatever the owner.
		BlackBookGroupList g = open(BlackBookGroupList.class, "Bobby", "dave");
		longPress(g, 0, 1);
		waitForRows(g, "dave");
	}

	@Test
	public void closedListsUnbindAndLeaveNoClosedCursorForTheNextBind() throws Exception {
		// The one-row case opens the black book and the two-row case the group list, so each list
		// is opened and closed once.
		for (String[] rows : new String[][] { { "Bobby" }, { "Bobby", "dave" } }) {
			Class<? extends Activity> c = rows.length == 1 ? BlackBookList.class : BlackBookGroupList.class;
			device.closeReleases(open(c, rows));
			Cursor kept = device.service(Scrambl3Service.class).cursor;
			// Any cursor the service keeps after a list closes must be null or still open, so the
			// next list to bind never gets a closed one.
			assertTrue(kept == null || !kept.isClosed());
		}
	}

	@Test
	public void groupListShowsEveryEntryWithItsMenuLongPressAndButtons() throws Exception {
		BlackBookGroupList g = open(BlackBookGroupList.class, "Bobby", "dave");
		checkRowButtons(g);
		// Row 1 is dave, who belongs to another owner, and his edit intent still carries his name.
		longPress(g, 1, 0);
		Intent edit = next();
		assertEquals(EditContact.class.getName(), edit.getComponent().getClassName());
		assertEquals("dave", edit.getStringExtra("name"));
		checkMenu(g, R.id.menu_add_group, AddContact.class, R.id.menu_black_book, BlackBookList.class,
				R.id.menu_status, Status.class, R.id.menu_preferences, Preferences.class,
				R.id.menu_change_password, Password.class);
		checkLogout(g);
	}
}
