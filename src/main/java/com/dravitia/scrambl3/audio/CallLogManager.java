/*
 * Keeps the current call's state across the synchronized call methods. logIncomingCall and
 * logCallAnswered record a number and a time, and logCallEnded or logMissedCall turn them into one
 * call log row through insert. logMessage shares none of that state; it builds a notification
 * whose tap opens the sender's conversation.
 */
package com.dravitia.scrambl3.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import com.dravitia.scrambl3.pjsua2.ChatMessage;
import com.dravitia.scrambl3.system.Scrambl3;
import com.dravitia.scrambl3.ui.messages.MessageActivity;

/**
 * Writes calls to the system call log and posts a notification for each received message.
 * An answered call is written when it ends, with its duration; a missed call is written as missed.
 */
public class CallLogManager {
	private static final String CHANNEL_ID = "messages";

	private final Scrambl3 app;
	/**
	 * Set by logIncomingCall and cleared by logCallEnded. An answered call counts as incoming only
	 * when its number equals this one.
	 */
	private String incomingNumber;
	/**
	 * Never cleared, so logMissedCall dates its row with the time from the latest logIncomingCall.
	 */
	private long incomingAt;
	private String answeredNumber;
	private long answeredAt;

	public CallLogManager(Scrambl3 app) {
		this.app = app;
	}

	public synchronized void logIncomingCall(String number) {
		incomingNumber = number;
		incomingAt = System.currentTimeMillis();
	}

	public synchronized void logCallAnswered(String number) {
		answeredNumber = number;
		answeredAt = System.currentTimeMillis();
	}

	/**
	 * A call that was never answered writes no row here, but both numbers are still cleared.
	 */
	public synchronized void logCallEnded() {
		if (answeredNumber != null) {
			// For example, a ring from "alice" answered as "alice" is INCOMING; an answer with no
			// matching ring, as when the user dials out, is OUTGOING.
			int type = answeredNumber.equals(incomingNumber) ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE;
			long date = type == CallLog.Calls.INCOMING_TYPE ? incomingAt : answeredAt;
			// Duration is in whole seconds, so a call ended 65,400 ms after the answer gets 65,
			// because integer division drops the remainder.
			insert(answeredNumber, type, date, (System.currentTimeMillis() - answeredAt) / 1000);
		}

		incomingNumber = null;
		answeredNumber = null;
	}

	public synchronized void logMissedCall(String number) {
		insert(number, CallLog.Calls.MISSED_TYPE, incomingAt, 0);
	}

	private void insert(String number, int type, long date, long duration) {
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.DATE, date);
		values.put(CallLog.Calls.DURATION, duration);
		// NEW=1 marks the row unseen in the system call log.
		values.put(CallLog.Calls.NEW, 1);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	public void logMessage(ChatMessage message) {
		String sender = message.getSender();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The sound is the "textnotification" tone that pjsua2Service seeds.
		Uri tone = Uri.parse(PreferenceManager.getDefaultSharedPreferences(app).getString("textnotification", "content://settings/system/notification_sound"));

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A channel's sound can't change once it is created, so each tone has its own channel.
			String channelId = CHANNEL_ID + ":" + tone;
			if (nm.getNotificationChannel(channelId) == null) {
				NotificationChannel channel = new NotificationChannel(channelId, "Messages", NotificationManager.IMPORTANCE_DEFAULT);
				channel.setSound(tone, Notification.AUDIO_ATTRIBUTES_DEFAULT);
				nm.createNotificationChannel(channel);
			}
			builder = new Notification.Builder(app, channelId);
		} else {
			builder = new Notification.Builder(app).setSound(tone);
		}

		Intent intent = new Intent(app, MessageActivity.class);
		intent.putExtra("name", sender);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The sender's hash code serves as both request code and notification id. A second message
		// from the same sender reuses this PendingIntent, with its extras refreshed by
		// FLAG_UPDATE_CURRENT.
		PendingIntent open = PendingIntent.getActivity(app, sender.hashCode(), intent,
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = builder
				.setSmallIcon(android.R.drawable.sym_action_chat)
				.setContentTitle(sender)
				.setContentText(message.getBody())
				.setContentIntent(open)
				.setAutoCancel(true)
				.build();

		// MessageActivity cancels exactly this tag and id.
		nm.notify(sender, sender.hashCode(), notification);
	}
}
