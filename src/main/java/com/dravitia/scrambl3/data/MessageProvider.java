package com.dravitia.scrambl3.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dravitia.scrambl3.database.ContactsDatabaseAdapter;
import com.dravitia.scrambl3.pjsua2.ChatMessage;

/**
 * The messages table, under content://com.dravitia.scrambl3.data.messages (ChatMessage's URIs).
 * A query of CONVERSATION_URI/<name> gives the messages from or to that name, with id also as
 * _id. Insert stores the values; update and delete apply the given selection. Cursors watch the
 * provider's root Uri, and each change that touched a row notifies it.
 */
public class MessageProvider extends ContentProvider {
	private static final Uri ROOT_URI = Uri.parse("content://com.dravitia.scrambl3.data.messages");
	private static final String[] PROJECTION = new String[] { "id AS _id", "*" };

	private ContactsDatabaseAdapter database;

	@Override
	public boolean onCreate() {
		database = new ContactsDatabaseAdapter(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPathSegments().size() != 2 || !uri.getPathSegments().get(0).equals("conversation")) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		String name = uri.getLastPathSegment();
		Cursor c = database.getDatabase().query(ContactsDatabaseAdapter.MESSAGES_TABLE, projection == null ? PROJECTION : projection,
				"sender=? OR receiver=?", new String[] { name, name }, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), ROOT_URI);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = database.getDatabase().insert(ContactsDatabaseAdapter.MESSAGES_TABLE, null, values);
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(ROOT_URI, null);
		return ContentUris.withAppendedId(ChatMessage.MESSAGE_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return changed(database.getDatabase().delete(ContactsDatabaseAdapter.MESSAGES_TABLE, selection, selectionArgs));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return changed(database.getDatabase().update(ContactsDatabaseAdapter.MESSAGES_TABLE, values, selection, selectionArgs));
	}

	private int changed(int count) {
		if (count > 0) {
			getContext().getContentResolver().notifyChange(ROOT_URI, null);
		}
		return count;
	}
}
