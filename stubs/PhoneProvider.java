/*
 * Stand-in for the phone: Android's own SMS (authority sms), call-log (call_log) and contacts
 * (com.android.contacts) providers, with just the uris and columns that the app uses, over one
 * SQLite file. A uri's table is its last path segment; content://sms/ has none and is the table sms.
 */
package com.dalrivik;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PhoneProvider extends ContentProvider {
	static File file;
	private static final String NAME = "(SELECT data1 FROM data n WHERE n.raw_contact_id = %s AND n.mimetype = ?)";
	/** ContactsContract.Contacts: one row a contact. */
	private static final String CONTACTS = "(SELECT _id, " + String.format(NAME, "raw_contacts._id")
			+ " AS display_name FROM raw_contacts)";
	/** Phone.CONTENT_URI: one row a number, with the contact's name beside it. */
	private static final String PHONES = "(SELECT _id, raw_contact_id AS contact_id, data1, data2, "
			+ String.format(NAME, "d.raw_contact_id") + " AS display_name FROM data d WHERE mimetype = ?)";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS sms (_id INTEGER PRIMARY KEY, address TEXT, person TEXT,"
				+ " body TEXT, date INTEGER, type INTEGER, read INTEGER, status INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT,"
				+ " date INTEGER, type INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS raw_contacts (_id INTEGER PRIMARY KEY)");
		db.execSQL("CREATE TABLE IF NOT EXISTS data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = table(uri);
		List<String> args = new ArrayList<>();
		if (table.equals("contacts")) {
			table = CONTACTS;
			args.add(StructuredName.CONTENT_ITEM_TYPE);
		} else if (table.equals("phones")) {
			table = PHONES;
			args.addAll(List.of(StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE));
		}
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		return db.query(table, projection, selection, args.toArray(new String[0]), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert(table(uri), "_id", values));
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().isEmpty() ? uri.getAuthority() : uri.getLastPathSegment();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
