/*
 * Drives the password-change, preferences and log-out screens of a logged-in user through
 * Robolectric. Each test gets a fresh Device logged in as alice with the password old, and shuts
 * it down afterwards. The helpers build on each other: menu fires an options-menu item, fromMenu
 * also returns the activity that item opened, change fills the three password fields and returns
 * the message of the dialog that answers, and ok presses that dialog's positive button. logOut
 * checks that the log-out question must be confirmed, and that confirming it clears the login, the
 * saved profile and the SIP account and closes the list.
 */
package com.dravitia.scrambl3.ui;

import static com.dravitia.scrambl3.ui.LoginTest.dialog;
import static com.dravitia.scrambl3.ui.LoginTest.type;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Window;

import com.dravitia.scrambl3.Device;
import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.pjsua2.pjsua2Service;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		device.login("alice", "old");
		// A null prepare result makes VpnService.prepare report that no consent screen is needed.
		ShadowVpnService.setPrepareResult(null);
	}

	@After
	public void tearDown() throws Exception {
		device.shutdown();
	}

	private static void menu(Activity list, int id) {
		// performPanelIdentifierAction returns whether an item with that id handled the action, so
		// the assert fails on a missing or unhandled menu item.
		assertTrue(list.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
	}

	private Activity fromMenu(Activity list, int id) throws Exception {
		menu(list, id);
		return device.openNext();
	}

	private String change(Password screen, String old, String neu, String verify) throws Exception {
		// Resetting first means dialog() returns null until the new answer appears, so the wait
		// below cannot be met by the previous call's dialog.
		ShadowAlertDialog.reset();
		type(screen, R.id.oldpassword, old);
		type(screen, R.id.newpassword, neu);
		type(screen, R.id.verifypassword, verify);
		screen.findViewById(R.id.change_password_button).performClick();
		device.waitFor("an answer", () -> dialog() != null);
		return dialog();
	}

	private void ok() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run();
	}

	@Test
	public void changePassword() throws Exception {
		Password screen = (Password) fromMenu(device.open(BlackBookList.class, null), R.id.menu_change_password);
		// A single space is refused as blank, so whitespace-only input counts as empty for both
		// the old and the new password.
		assertEquals("Password cannot be blank.", change(screen, " ", "new", "new"));
		assertEquals("New password cannot be blank.", change(screen, "old", " ", " "));
		assertEquals("Verify password is not the same as new password.", change(screen, "old", "new", "nwe"));
		assertEquals("Your password has been changed successfully.", change(screen, "old", "new", "new"));
		// The success dialog alone leaves the screen open; only pressing its OK closes it.
		assertFalse(screen.isFinishing());
		ok();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void passwordServerRefusalIsShown() throws Exception {
		Password screen = device.open(Password.class, null);
		// The device logged in with old, so the server refuses bad, and OK on that refusal keeps
		// the screen open.
		assertEquals("Wrong password.", change(screen, "bad", "new", "new"));
		ok();
		assertFalse(screen.isFinishing());
		LoginTest.emptyReplies(device.provider);
		// Points the password server at the provider's /empty path over plain HTTP, whose empty
		// reply must still produce some dialog rather than none.
		PreferenceManager.getDefaultSharedPreferences(device.app).edit().putString("password_server", "127.0.0.1:" + device.provider.getHttpPort() + "/empty").commit();
		assertNotNull(change(screen, "bad", "new", "new"));
		device.closeReleases(screen);
	}

	@Test
	public void preferencesScreens() throws Exception {
		Activity prefs = fromMenu(device.open(BlackBookList.class, null), R.id.menu_preferences);
		PreferenceFragment f = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("Ringtone", f.findPreference("ringtone").getTitle());
		assertEquals("Message tone", f.findPreference("textnotification").getTitle());
	}

	@Test
	public void logOutFromBothLists() throws Exception {
		logOut(device.open(BlackBookList.class, null));
		// Logging out of the black book starts the login screen.
		assertEquals(UserLogin.class.getName(), shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
		// The first log-out cleared the login, so alice logs in again before the group list is
		// tried.
		device.login("alice", "old");
		logOut(device.open(BlackBookGroupList.class, null));
		Intent login = shadowOf(device.app).getNextStartedActivity();
		assertEquals(UserLogin.class.getName(), login.getComponent().getClassName());
		// In a task of its own, so the black book that opened the group list is not left behind it.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
	}

	private void logOut(Activity list) throws Exception {
		assertNotNull(device.service(pjsua2Service.class).account);
		ShadowAlertDialog.reset();
		menu(list, R.id.menu_logout);
		// The menu item does not log out at once: it first shows the disconnect explanation, and
		// the user stays logged in until OK.
		assertEquals(list.getString(R.string.disconnect_and_incoming_explaination), dialog());
		assertTrue(device.app.getHelper().isLoggedIn());
		ok();
		assertFalse(device.app.getHelper().isLoggedIn());
		// After OK the login, the saved user_profile file and the SIP account are all gone.
		assertFalse(device.app.getFileStreamPath("user_profile").exists());
		assertNull(device.service(pjsua2Service.class).account);
		assertTrue(list.isFinishing());
	}
}
