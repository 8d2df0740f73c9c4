/*
 * Tests the login and new-user screens against the device's provider server: the art and version
 * shown, the provider setting, logging in, creating an account, and the provider's refusals. A
 * login or sign-up is only complete after VPN consent, given through device.consent, after which
 * the SIP account exists, presence has started and the black book opens. type and dialog are
 * package-level helpers that AccountTest also imports, and emptyReplies adds an /empty path to the
 * provider so that a reply with no body can be tested.
 */
package com.dravitia.scrambl3.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitia.scrambl3.Device;
import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.pjsua2.pjsua2Service;
import com.dravitia.scrambl3.service.PresenceService;
import com.dravitia.scrambl3.service.Scrambl3Service;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import provider.ProviderServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Device device;

	@Before
	public void setUp() throws Exception {
		device = new Device();
	}

	@After
	public void tearDown() throws Exception {
		device.shutdown();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Returns null when no alert dialog has been shown since the last reset, which callers treat
	 * as no answer yet.
	 */
	static String dialog() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** The provider's servers answer paths under /empty with an empty reply. */
	static void emptyReplies(ProviderServer provider) throws Exception {
		// Both servers get the path, since logins go over the HTTPS port and the password server
		// is reached over the HTTP port.
		for (String server : new String[] { "https", "http" }) {
			// The servers are held in private fields named https and http, so reflection reaches
			// them.
			Field f = ProviderServer.class.getDeclaredField(server);
			f.setAccessible(true);
			((HttpServer) f.get(provider)).createContext("/empty", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
		}
	}

	private String next() {
		return shadowOf(device.app).getNextStartedActivity().getComponent().getClassName();
	}

	private boolean presenceStarted() throws Exception {
		// The started flag is private, so reflection reads it from the running service.
		java.lang.reflect.Field f = PresenceService.class.getDeclaredField("started");
		f.setAccessible(true);
		return f.getBoolean(device.service(PresenceService.class));
	}

	@Test
	public void startShowsVersionProviderAndBackground() throws Exception {
		UserLogin login = device.open(UserLogin.class, null);
		assertEquals("1.0", ((TextView) login.findViewById(R.id.version_name)).getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.TextView1).getVisibility());
		assertEquals(View.VISIBLE, login.findViewById(R.id.imageView1).getVisibility());
		View root = login.findViewById(R.id.relativelayout);
		Scrambl3Service service = device.service(Scrambl3Service.class);
		ImageView logo = login.findViewById(R.id.logo);
		// The art arrives asynchronously, so this polls until the background and logo are the very
		// drawables the service's clients hold.
		device.waitFor("background and logo", () -> root.getBackground() instanceof BitmapDrawable
				&& root.getBackground() == service.authClient.backgroundDrawable
				&& service.providerClient.logoDrawable != null && logo.getDrawable() == service.providerClient.logoDrawable);

		ArrayList<View> found = new ArrayList<>();
		// The settings link is found by its text.
		root.findViewsWithText(found, "Settings", View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
		ProviderPreferences prefs = (ProviderPreferences) device.openNext();
		PreferenceFragment f = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
		EditTextPreference setting = (EditTextPreference) f.findPreference("service_provider");
		// The provider setting starts as the device's provider on its HTTPS port.
		assertEquals("localhost:" + device.provider.getHttpsPort(), setting.getText());

		// A second provider: with the first one gone, its art can only come from the second.
		ProviderServer second = new ProviderServer(0, 0, "127.0.0.1", System.getProperty("provider.keystore"), "changeit");
		second.start();
		try {
			// Switching the setting and stopping the first provider before returning leaves only
			// the second server able to supply new art.
			setting.setText("localhost:" + second.getHttpsPort());
			device.provider.stop();
			Drawable firstBackground = root.getBackground(), firstLogo = logo.getDrawable();
			prefs.finish();
			device.back(login);
			device.waitFor("the second provider's background and logo", () -> root.getBackground() != firstBackground
					&& root.getBackground() == service.authClient.backgroundDrawable && logo.getDrawable() != firstLogo
					&& logo.getDrawable() == service.providerClient.logoDrawable);
		} finally {
			second.stop();
		}
		// Stopped and restarted before the service connects.
		Robolectric.buildActivity(UserLogin.class).create().start().resume().pause().stop().restart();
		device.closeReleases(login);
	}

	@Test
	public void logInConnectsAndOpensBlackBook() throws Exception {
		device.provider.addAccount("alice", "secret");
		UserLogin login = device.open(UserLogin.class, null);
		// call_data and editText2 are the user name and password fields.
		type(login, R.id.call_data, "alice");
		type(login, R.id.editText2, "secret");
		login.findViewById(R.id.button1).performClick();
		device.run();
		// Already logged in, but no SIP account yet: that waits for VPN consent.
		assertTrue(device.app.getHelper().isLoggedIn());
		assertNull(device.service(pjsua2Service.class).account);

		device.consent(login);
		assertNotNull(device.service(pjsua2Service.class).account);
		assertTrue(presenceStarted());
		assertEquals(BlackBookList.class.getName(), next());
		assertTrue(login.isFinishing());
	}

	@Test
	public void newUserLoginCreatesAccount() throws Exception {
		// Tapped, or consent granted to it recreated meanwhile, before the service connects.
		NewUserLogin early = Robolectric.buildActivity(NewUserLogin.class).create().get();
		early.findViewById(R.id.login_button).performClick();
		early.onActivityResult(1, Activity.RESULT_OK, null);
		NewUserLogin screen = device.open(NewUserLogin.class, null);
		type(screen, R.id.userName, "carol");
		type(screen, R.id.password, "pw");
		// A mismatched verification is refused before anything is logged in.
		type(screen, R.id.verify, "wp");
		screen.findViewById(R.id.login_button).performClick();
		device.run();
		assertEquals("Verify password is not the same as new password.", dialog());
		assertFalse(device.app.getHelper().isLoggedIn());
		type(screen, R.id.verify, "pw");
		screen.findViewById(R.id.login_button).performClick();
		device.consent(screen);
		assertEquals("Establishing your private network...", dialog());
		// addAccount returns false because carol already exists, which shows the sign-up created
		// her account on the provider.
		assertFalse(device.provider.addAccount("carol", "other"));
		assertEquals("carol", device.app.getHelper().username);
		assertEquals(BlackBookList.class.getName(), next());
		assertTrue(screen.isFinishing());
		device.closeReleases(screen);
	}

	@Test
	public void providerRefusalsShowLoginNotValid() throws Exception {
		device.provider.addAccount("alice", "secret");
		UserLogin login = device.open(UserLogin.class, null);
		// A wrong password, an unknown user and empty fields must all give the same message.
		String[][] refused = { { "alice", "wrong" }, { "nobody", "secret" }, { "", "" } };
		for (String[] input : refused) {
			ShadowAlertDialog.reset();
			type(login, R.id.call_data, input[0]);
			type(login, R.id.editText2, input[1]);
			login.findViewById(R.id.button1).performClick();
			device.run();
			// The first argument names the failing case in the assertion message.
			assertEquals(input[0], "Login information is not valid.", dialog());
		}
		NewUserLogin screen = device.open(NewUserLogin.class, null);
		ShadowAlertDialog.reset();
		// Signing up as an existing user is refused the same way, and no screen is started.
		type(screen, R.id.userName, "alice");
		type(screen, R.id.password, "other");
		type(screen, R.id.verify, "other");
		screen.findViewById(R.id.login_button).performClick();
		device.run();
		assertEquals("Login information is not valid.", dialog());
		assertFalse(device.app.getHelper().isLoggedIn());
		assertNull(shadowOf(device.app).getNextStartedActivity());
		emptyReplies(device.provider);
		// An empty reply from the login path makes login return false rather than succeed.
		assertFalse(device.app.getHelper().login("alice", "secret", "localhost:" + device.provider.getHttpsPort() + "/empty", false));
	}
}
