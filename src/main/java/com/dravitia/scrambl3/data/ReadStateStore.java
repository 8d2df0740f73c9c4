package com.dravitia.scrambl3.data;

import android.content.ContentValues;
import android.content.Context;

import com.dravitia.scrambl3.pjsua2.ChatMessage;

/**
 * Read state of messages, kept in the read column of the messages table.
 */
public class ReadStateStore {
	private static ReadStateStore instance;

	private ReadStateStore() {
	}

	public static synchronized ReadStateStore getInstance(Context context) {
		if (instance == null) {
			instance = new ReadStateStore();
		}
		return instance;
	}

	/**
	 * Marks one message read. Only an unread row changes, so a row bound again does not notify the
	 * open conversation once more.
	 */
	public static void markRead(Context context, long id) {
		ContentValues values = new ContentValues();
		values.put("read", 1);
		context.getContentResolver().update(ChatMessage.MESSAGES_URI, values, "id=? AND read=0",
				new String[] { String.valueOf(id) });
	}
}
