/*
 * Tests placing, receiving, ignoring and declining calls, the in-call screen's controls and the
 * media-control screen, with bob as a pjsua2 Account at the far end. Setup logs alice in, sets bob
 * up through device.farEnd and stores bob in alice's black book under the alias Bobby, which the
 * call screen shows. bob's onIncomingCall keeps each call the app places to him in farCalls, and
 * call() adds the calls bob places himself, so tests drive the far side from that list.
 * loggedCalls reads the app's call-log inserts to check the type each finished call was logged as.
 */
package com.dravitia.scrambl3.ui.incall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.pjsip.pjsua2.pjsip_inv_state.*;
import static org.pjsip.pjsua2.pjsip_status_code.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dravitia.scrambl3.Device;
import com.dravitia.scrambl3.R;
import com.dravitia.scrambl3.data.BlackBook;
import com.dravitia.scrambl3.pjsua2.pjsua2Service;
import com.dravitia.scrambl3.ui.BlackBookList;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private Device device;
	/**
	 * Filled by bob's onIncomingCall and by call(); index 0 is a test's first call.
	 */
	private final List<Call> farCalls = new ArrayList<>();
	private final Account bob = new Account() {
		@Override
		public void onIncomingCall(OnIncomingCallParam prm) {
			// Wrapping the incoming call id in a Call lets the test answer or hang up from bob's
			// side.
			farCalls.add(new Call(this, prm.getCallId()));
		}
	};

	@Before
	public void setUp() throws Exception {
		device = new Device();
		device.login("alice", "secret");
		device.farEnd(bob, "bob");
		ContentValues v = new ContentValues();
		v.put("uuid", device.app.getHelper().clientId);
		v.put("phoneName", "bob");
		v.put("alias", "Bobby");
		v.put("scrambl3_name", "alice");
		device.app.getContentResolver().insert(BlackBook.CONTENT_URI, v);
	}

	@After
	public void tearDown() throws Exception {
		device.shutdown();
	}

	@Test
	public void placeCallFromTheBlackBook() throws Exception {
		CallActivity screen = placeCall();
		Call far = farCalls.get(0);
		// A 180 Ringing answer leaves the call in progress and plays the ring-back tone.
		far.answer(status(PJSIP_SC_RINGING));
		device.run();
		assertEquals("Bobby", text(screen, R.id.caller_id));
		assertEquals("Call in progress...", text(screen, R.id.call_action));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.hangup_button).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.answer_button).getVisibility());
		assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().get(0).type());

		// A 200 OK answer confirms the call and starts the clock.
		far.answer(status(PJSIP_SC_OK));
		device.run();
		assertEquals("Call active...", text(screen, R.id.call_action));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.clocker).getVisibility());
		// The clock has only just started, so it still reads under ten seconds.
		assertTrue(text(screen, R.id.clocker).startsWith("0:00:0"));
		Menu menu = shadowOf(screen).getOptionsMenu();
		AudioManager audio = screen.getSystemService(AudioManager.class);
		// Mute is pressed twice, and the check after the second press shows that it toggles rather
		// than only sets.
		menu.performIdentifierAction(R.id.muteButton, 0);
		menu.performIdentifierAction(R.id.speakerButton, 0);
		assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
		menu.performIdentifierAction(R.id.muteButton, 0);
		assertFalse(audio.isMicrophoneMute());

		screen.findViewById(R.id.hangup_button).performClick();
		device.run();
		assertTrue(screen.isFinishing());
		assertEquals(PJSIP_INV_STATE_DISCONNECTED, far.getInfo().getState());
		// The screen's own hang-up logs the call once, as outgoing.
		assertEquals(List.of(CallLog.Calls.OUTGOING_TYPE), loggedCalls("bob"));
	}

	@Test
	public void receiveCallAndAnswer() throws Exception {
		List<MediaPlayer> players = new ArrayList<>();
		// Must run before the call arrives, so the player made for the ringtone is captured.
		ringtoneCanPlay(players);
		Call far = call("alice");
		CallActivity screen = openCallScreen();
		assertEquals("Incoming call...", text(screen, R.id.call_action));
		assertEquals("Bobby", text(screen, R.id.caller_id));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.answer_button).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ignore_button).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.hangup_button).getVisibility());
		// The ringtone starts asynchronously, so this waits for the first player to play.
		device.waitFor("the ringtone", () -> !players.isEmpty() && players.get(0).isPlaying());

		screen.findViewById(R.id.answer_button).performClick();
		device.run();
		assertEquals(PJSIP_INV_STATE_CONFIRMED, far.getInfo().getState());
		assertEquals("Call active...", text(screen, R.id.call_action));
		// Answering stops and releases the ringtone player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		// The far end hanging up an answered call still logs it as incoming.
		far.hangup(status(PJSIP_SC_DECLINE));
		device.run();
		assertTrue(screen.isFinishing());
		assertEquals(List.of(CallLog.Calls.INCOMING_TYPE), loggedCalls("bob"));
	}

	@Test
	public void ignoredCallIsDeclinedAndLoggedAsMissed() throws Exception {
		Call far = call("alice");
		CallActivity screen = openCallScreen();
		screen.findViewById(R.id.ignore_button).performClick();
		device.run();
		assertEquals(PJSIP_INV_STATE_DISCONNECTED, far.getInfo().getState());
		// Ignore declines with SIP status 486, whose reason phrase is Busy Here.
		assertEquals("Busy Here", far.getInfo().getLastReason());
		assertTrue(screen.isFinishing());
		assertEquals(List.of(CallLog.Calls.MISSED_TYPE), loggedCalls("bob"));
	}

	@Test
	public void callDeclinedByTheFarEndClosesTheScreenUnlogged() throws Exception {
		// Placed through the voip service directly; the far end declines before answering, and
		// such a call is not logged.
		device.app.voipService.makeCall("bob");
		device.run();
		CallActivity screen = openCallScreen();
		farCalls.get(0).hangup(status(PJSIP_SC_DECLINE));
		device.run();
		assertTrue(screen.isFinishing());
		assertEquals(List.of(), loggedCalls("bob"));
	}

	@Test
	public void mediaControlFromTheCallMenu() throws Exception {
		CallActivity screen = placeCall();
		Call far = farCalls.get(0);
		far.answer(status(PJSIP_SC_OK));
		device.run();
		shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.mediaButton, 0);
		InCallMediaControl media = (InCallMediaControl) device.openNext();
		assertEquals(View.VISIBLE, media.findViewById(R.id.ok_bar).getVisibility());
		ProgressBar rx = media.findViewById(R.id.rx_bar), tx = media.findViewById(R.id.tx_bar);
		// The bars only rise once audio flows, so this polls for both.
		device.waitFor("the call's levels", () -> rx.getProgress() > 0 && tx.getProgress() > 0);
		// The levels at the default volume, kept to check the doubling below.
		int rxLevel = rx.getProgress(), txLevel = tx.getProgress();

		// The bars' middle is the level in force; the top doubles it, 0 silences it.
		SeekBar speaker = media.findViewById(R.id.speaker_level), mic = media.findViewById(R.id.micro_level);
		assertEquals(speaker.getMax() / 2, speaker.getProgress());
		speaker.setProgress(speaker.getMax());
		mic.setProgress(0);
		// For example, if rx read 40 at the middle, the speaker at its top makes it 80, while the
		// mic at 0 drops tx to 0.
		device.waitFor("a doubled rx level and no tx", () -> rx.getProgress() == 2 * rxLevel && tx.getProgress() == 0);
		speaker.setProgress(0);
		mic.setProgress(mic.getMax());
		device.waitFor("no rx and a doubled tx level", () -> rx.getProgress() == 0 && tx.getProgress() == 2 * txLevel);

		media.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// Volume up from 0 steps the speaker bar to 1, and two downs end at 0, so it stops at the
		// bottom rather than going below.
		assertEquals(1, speaker.getProgress());
		media.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		media.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, speaker.getProgress());

		CheckBox echo = media.findViewById(R.id.echo_cancellation);
		AudDevManager sound = device.service(pjsua2Service.class).endpoint.audDevManager();
		// Echo cancellation starts on; unticking it sets a tail of 0 and ticking it again restores
		// 50.
		assertTrue(echo.isChecked());
		echo.performClick();
		assertEquals(0, sound.getEcTail());
		echo.performClick();
		assertEquals(50, sound.getEcTail());

		far.hangup(status(PJSIP_SC_DECLINE));
		device.run();
		assertTrue(media.isFinishing());
		// tx may fall only after the screen finishes, so this waits.
		device.waitFor("no levels after the call", () -> tx.getProgress() == 0);
	}

	@Test
	public void mediaControlClosesOnSaveAndByItself() throws Exception {
		// An empty intent keeps the screen open until save is pressed.
		InCallMediaControl media = device.open(InCallMediaControl.class, new Intent());
		assertFalse(media.isFinishing());
		media.findViewById(R.id.save_bt).performClick();
		assertTrue(media.isFinishing());

		// With an EXTRA_KEY_EVENT extra the ok bar is hidden and the screen closes by itself,
		// which the wait allows time for.
		InCallMediaControl quick = device.open(InCallMediaControl.class, new Intent().putExtra(Intent.EXTRA_KEY_EVENT, 1));
		assertEquals(View.GONE, quick.findViewById(R.id.ok_bar).getVisibility());
		device.waitFor("the media screen to close", quick::isFinishing);
	}

	@Test
	public void closedCallScreensLetGoOfTheService() throws Exception {
		Intent call = new Intent().putExtra("phone_name", "bob");
		// Closed before its binding connects.
		Robolectric.buildActivity(CallActivity.class, call).create().destroy();
		device.run();
		for (Class<? extends Activity> c : List.of(CallActivity.class, InCallMediaControl.class)) {
			// Each screen is opened with bob's name and then closed, the call screen first and the
			// media control second.
			device.closeReleases(device.open(c, call));
		}
	}

	/** Calls bob from his row in the black book. */
	private CallActivity placeCall() throws Exception {
		BlackBookList list = device.open(BlackBookList.class, null);
		ListView rows = list.findViewById(R.id.blackBookListView);
		// The list fills asynchronously, so this waits for the row before pressing its call
		// button.
		device.waitFor("the contact's row", () -> rows.getChildCount() > 0);
		rows.getChildAt(0).findViewById(R.id.call_button).performClick();
		device.run();
		return openCallScreen();
	}

	/** The far end (bob) calls name; the app's side rings. */
	private Call call(String name) throws Exception {
		// A call id of -1 makes a new outgoing call rather than wrapping an existing one.
		Call far = new Call(bob, -1);
		// Calls the given user over sips at the loopback address; CallOpParam(true) fills in
		// default call settings.
		far.makeCall("<sips:" + name + "@127.0.0.1>", new CallOpParam(true));
		farCalls.add(far);
		device.run();
		return far;
	}

	private CallActivity openCallScreen() {
		Intent started = shadowOf(device.app).getNextStartedActivity();
		// Placed and received calls both start the call screen with this action, so the intent is
		// checked before it is opened.
		assertEquals("com.dravitia.scrambl3.phone.action.INCALL", started.getAction());
		return device.open(CallActivity.class, started);
	}

	private void ringtoneCanPlay(List<MediaPlayer> players) {
		Uri uri = Uri.parse("content://settings/system/ringtone");
		// Registers 30 seconds of media with no preparation delay for the ringtone URI, so the
		// shadow player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(device.app, uri), new ShadowMediaPlayer.MediaInfo(30000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// A nonzero ring volume, since the test expects the ringtone to be heard.
		device.app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
	}

	private List<Integer> loggedCalls(String number) {
		List<Integer> types = new ArrayList<>();
		// Only call-log inserts whose number matches are kept, in insert order, so a list with one
		// entry means the call was logged exactly once.
		for (ShadowContentResolver.InsertStatement s : shadowOf(device.app.getContentResolver()).getInsertStatements()) {
			if (s.getUri().equals(CallLog.Calls.CONTENT_URI) && number.equals(s.getContentValues().getAsString(CallLog.Calls.NUMBER)))
				types.add(s.getContentValues().getAsInteger(CallLog.Calls.TYPE));
		}
		return types;
	}

	private static CallOpParam status(pjsip_status_code code) {
		// Starts from default call settings and sets only the status code.
		CallOpParam prm = new CallOpParam(true);
		prm.setStatusCode(code);
		return prm;
	}

	private static String text(CallActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
