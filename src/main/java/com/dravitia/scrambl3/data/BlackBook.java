package com.dravitia.scrambl3.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dravitia.scrambl3.account.UserProfile;
import com.dravitia.scrambl3.database.ContactsDatabaseAdapter;
import com.dravitia.scrambl3.system.Scrambl3;

/**
 * The black book, content://com.dravitia.scrambl3.data.blackbook/blackbook. Each entry row holds
 * uuid (the owner key, the owner's clientId), phoneName (the contact's Scrambl3 name), alias and
 * scrambl3_name (the owner's user name). The rules, as the callers use them:
 * - insert(uuid, phoneName, alias, scrambl3_name) stores the entry and returns its row's Uri. An
 *   empty phoneName is not a Scrambl3 name and gives null (AddContact).
 * - query: the selection is the owner key (BlackBookList passes the clientId); a null selection
 *   gives every entry (BlackBookGroupList). Selection arguments are not used.
 * - update(uuid, phoneName, alias) sets the alias of that owner's entry of that name (EditContact).
 * - delete with selection arguments: the selection is the owner key and the arguments are the
 *   owner's name and the entry's name (BlackBookList). Without arguments the selection is the
 *   entry's name, and that name's entries go (BlackBookGroupList).
 * - Query cursors watch the black book Uri, and each change that touched a row notifies it, so
 *   the open list reloads.
 */
public class BlackBook extends ContentProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.dravitia.scrambl3.data.blackbook/blackbook");

	/** The projection the lists load. */
	public static final String[] columns = new String[] { "_id", "phoneName", "alias" };

	public static BlackBook instance;

	private ContactsDatabaseAdapter database;

	@Override
	public boolean onCreate() {
		database = new ContactsDatabaseAdapter(getContext());
		instance = this;
		return true;
	}

	/**
	 * The alias the logged-in user stored for name; the name itself when that alias is empty, and
	 * "" when the user's book has no entry for name.
	 */
	public String getAlias(String name) {
		UserProfile user = ((Scrambl3) getContext().getApplicationContext()).getHelper();
		if (name == null || user.clientId == null) {
			return "";
		}
		Cursor c = database.getDatabase().query(ContactsDatabaseAdapter.BLACKBOOK_TABLE, new String[] { "alias" },
				"uuid=? AND phoneName=?", new String[] { user.clientId, name }, null, null, null);
		try {
			if (!c.moveToFirst()) {
				return "";
			}
			String alias = c.getString(0);
			return alias == null || alias.length() == 0 ? name : alias;
		} finally {
			c.close();
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = selection == null ? null : "uuid=?";
		String[] args = selection == null ? null : new String[] { selection };
		Cursor c = database.getDatabase().query(ContactsDatabaseAdapter.BLACKBOOK_TABLE, projection, where, args, null, null,
				sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String phoneName = values.getAsString("phoneName");
		if (phoneName == null || phoneName.length() == 0) {
			System.out.println("BlackBook::insert() No Scrambl3 name given.");
			return null;
		}
		long id = database.getDatabase().insert(ContactsDatabaseAdapter.BLACKBOOK_TABLE, null, values);
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = database.getDatabase();
		int count;
		if (selectionArgs != null && selectionArgs.length == 2) {
			count = db.delete(ContactsDatabaseAdapter.BLACKBOOK_TABLE, "uuid=? AND scrambl3_name=? AND phoneName=?",
					new String[] { selection, selectionArgs[0], selectionArgs[1] });
		} else {
			count = db.delete(ContactsDatabaseAdapter.BLACKBOOK_TABLE, "phoneName=?", new String[] { selection });
		}
		if (count > 0) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ContentValues alias = new ContentValues();
		alias.put("alias", values.getAsString("alias"));
		int count = database.getDatabase().update(ContactsDatabaseAdapter.BLACKBOOK_TABLE, alias, "uuid=? AND phoneName=?",
				new String[] { values.getAsString("uuid"), values.getAsString("phoneName") });
		if (count > 0) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
		return count;
	}
}
