package com.dravitia.scrambl3.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database, scrambl3.db. It holds the black book table (served by BlackBook)
 * and the messages table (served by MessageProvider).
 */
public class ContactsDatabaseAdapter {
	public static final String BLACKBOOK_TABLE = "blackbook";
	public static final String MESSAGES_TABLE = "messages";

	private static final String DATABASE_NAME = "scrambl3.db";
	private static final int DATABASE_VERSION = 1;

	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	public ContactsDatabaseAdapter(Context context) {
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// IF NOT EXISTS, since each adapter has its own helper and two may open a new file at once.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + BLACKBOOK_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " uuid TEXT, phoneName TEXT, alias TEXT, scrambl3_name TEXT)");
				// id is the message's key; queries expose it as _id too.
				db.execSQL("CREATE TABLE IF NOT EXISTS " + MESSAGES_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " sender TEXT, receiver TEXT, contact TEXT, body TEXT, content_type TEXT, type INTEGER,"
						+ " status INTEGER, read INTEGER DEFAULT 0, date INTEGER, full_sender TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public synchronized ContactsDatabaseAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	public synchronized SQLiteDatabase getDatabase() {
		if (db == null) {
			open();
		}
		return db;
	}
}
