package com.dravitia.scrambl3.pjsua2;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * One instant message, as stored by MessageProvider. The box (column type) is 1 for a received
 * message, 6 while a sent one is queued, 2 once delivered and 5 when it failed.
 */
public class ChatMessage {
	/** Insert, and the status update of a queued message. */
	public static final Uri CONTENT_URI = Uri.parse("content://com.dravitia.scrambl3.data.messages/messages");
	/** Query, with the contact's name appended: the messages from or to that name. */
	public static final Uri CONVERSATION_URI = Uri.parse("content://com.dravitia.scrambl3.data.messages/conversation");
	/** Delete of one message by "id=?". */
	public static final Uri MESSAGE_URI = Uri.parse("content://com.dravitia.scrambl3.data.messages/message");
	/** Update and delete of several messages, by sender or by receiver. */
	public static final Uri MESSAGES_URI = Uri.parse("content://com.dravitia.scrambl3.data.messages/messages");

	public long id;
	private String from;
	private String to;
	private String contact;
	private String body;
	private String contentType;
	private long timestamp;
	private int box;
	private String fullFrom;
	private boolean sent;

	public ChatMessage(String from, String to, String contact, String body, String contentType, long timestamp, int box,
			String fullFrom) {
		this.from = from;
		this.to = to;
		this.contact = contact;
		this.body = body;
		this.contentType = contentType;
		this.timestamp = timestamp;
		this.box = box;
		this.fullFrom = fullFrom;
		sent = box != 1;
	}

	public ChatMessage(Cursor cursor) {
		id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
		from = cursor.getString(cursor.getColumnIndexOrThrow("sender"));
		to = cursor.getString(cursor.getColumnIndexOrThrow("receiver"));
		contact = cursor.getString(cursor.getColumnIndexOrThrow("contact"));
		body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
		contentType = cursor.getString(cursor.getColumnIndexOrThrow("content_type"));
		timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
		box = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
		fullFrom = cursor.getString(cursor.getColumnIndexOrThrow("full_sender"));
		sent = box != 1;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("sender", from);
		values.put("receiver", to);
		values.put("contact", contact);
		values.put("body", body);
		values.put("content_type", contentType);
		values.put("date", timestamp);
		values.put("type", box);
		values.put("full_sender", fullFrom);
		// Only received messages wait to be read.
		values.put("read", sent ? 1 : 0);
		return values;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public boolean isOutgoing() {
		return sent;
	}

	public long getId() {
		return id;
	}

	public String getSender() {
		return from;
	}

	public String getRecipient() {
		return to;
	}

	public String getBody() {
		return body;
	}

	public String getContentType() {
		return contentType;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/** The box: 1 received, 6 queued, 2 delivered, 5 failed. */
	public int getStatus() {
		return box;
	}
}
