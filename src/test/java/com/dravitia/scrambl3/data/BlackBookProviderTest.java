/*
 * Robolectric tests of the black book content provider, reached through the ContentResolver of a
 * device logged in as alice. Setup gives alice's rows the helper's client id as their key and
 * carol's rows another key, so every test starts with two rows per owner. Each test then inserts,
 * updates or deletes through the resolver and reads rows back with entries(). In these tests a
 * query or delete selection carries an owner key or a name, not an SQL clause.
 */
package com.dravitia.scrambl3.data;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dravitia.scrambl3.Device;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BlackBookProviderTest {
	private Device device;
	private ContentResolver resolver;
	private String me;

	@Before
	public void setUp() throws Exception {
		device = new Device();
		device.login("alice", "pw");
		resolver = device.app.getContentResolver();
		// The client id is the key that the shown tests treat as the logged-in user's own book.
		me = device.app.getHelper().clientId;
		insert(me, "alice", "bob", "Bobby");
		// Dave's alias is empty, which the getAlias test expects to fall back to the name.
		insert(me, "alice", "dave", "");
		insert("carol-key", "carol", "bob", "B");
		insert("carol-key", "carol", "dave", "D");
	}

	@After
	public void tearDown() throws Exception {
		device.shutdown();
	}

	private Uri insert(String key, String owner, String name, String alias) {
		ContentValues v = new ContentValues();
		v.put("uuid", key);
		v.put("phoneName", name);
		v.put("alias", alias);
		v.put("scrambl3_name", owner);
		return resolver.insert(BlackBook.CONTENT_URI, v);
	}

	/** The "name=alias" entries of the query with that selection, in row order. */
	private List<String> entries(String selection) {
		List<String> found = new ArrayList<>();
		// Column 1 of BlackBook.columns is read as the name and column 2 as the alias.
		try (Cursor c = resolver.query(BlackBook.CONTENT_URI, BlackBook.columns, selection, null, null)) {
			while (c.moveToNext()) found.add(c.getString(1) + "=" + c.getString(2));
		}
		return found;
	}

	@Test
	public void insertRefusesAnEmptyNameAndQueryGivesTheOwnersEntriesOrAll() {
		assertNull(insert(me, "alice", "", "Nobody"));
		// An owner key as the selection gives only that owner's rows, in insert order.
		assertEquals(List.of("bob=Bobby", "dave="), entries(me));
		// A null selection gives every owner's rows: alice's two, then carol's two.
		assertEquals(List.of("bob=Bobby", "dave=", "bob=B", "dave=D"), entries(null));
	}

	@Test
	public void updateChangesOnlyThatOwnersEntry() {
		ContentValues v = new ContentValues();
		v.put("uuid", me);
		v.put("phoneName", "bob");
		v.put("alias", "Robert");
		// The row is picked by the key and name in the values: carol's bob keeps "B", so the count
		// is 1.
		assertEquals(1, resolver.update(BlackBook.CONTENT_URI, v, null, null));
		assertEquals(List.of("bob=Robert", "dave=", "bob=B", "dave=D"), entries(null));
	}

	@Test
	public void deleteWithArgumentsTakesTheOwnersEntryAndByNameEveryEntryOfThatName() {
		// Key me with owner carol matches no row, so nothing goes; with alice's own owner name the
		// same call takes one row.
		assertEquals(0, resolver.delete(BlackBook.CONTENT_URI, me, new String[] { "carol", "bob" }));
		assertEquals(1, resolver.delete(BlackBook.CONTENT_URI, me, new String[] { "alice", "bob" }));
		assertEquals(List.of("dave=", "bob=B", "dave=D"), entries(null));
		// A selection with no arguments is taken as a name and removes that name from both books,
		// hence 2.
		assertEquals(2, resolver.delete(BlackBook.CONTENT_URI, "dave", null));
		assertEquals(List.of("bob=B"), entries(null));
	}

	@Test
	public void getAliasGivesTheAliasTheNameForAnEmptyOneAndNothingOutsideTheUsersBook() {
		assertEquals("Bobby", BlackBook.instance.getAlias("bob"));
		assertEquals("dave", BlackBook.instance.getAlias("dave"));
		insert("carol-key", "carol", "erin", "Erin");
		// Erin is only in carol's book, so for the logged-in alice the alias is empty, not the
		// name.
		assertEquals("", BlackBook.instance.getAlias("erin"));
	}
}
