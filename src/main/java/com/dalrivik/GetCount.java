/*
 * Counts the rows of the SMS, contacts and call-log providers through one shared query that asks
 * only for the _id column and reads the cursor's row count.
 */
package com.dalrivik;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

public class GetCount {
	private ContentResolver contentResolver;

	public GetCount(Context context) {
		contentResolver = context.getContentResolver();
	}

	public int getSmsCount() {
		return getCount(Uri.parse("content://sms/"));
	}

	public int getContactsCount() {
		return getCount(ContactsContract.Contacts.CONTENT_URI);
	}

	public int getCallLogCount() {
		return getCount(CallLog.Calls.CONTENT_URI);
	}

	/**
	 * A SQLiteException is logged and leaves the count at 0, so a failed query reads the same as
	 * an empty table.
	 */
	private int getCount(Uri uri) {
		int count = 0;
		try {
			Cursor cursor = contentResolver.query(uri, new String[] { "_id" },
					null, null, null);
			count = cursor.getCount();
			cursor.close();
		} catch (SQLiteException ex) {
			Log.d("SQLiteException in getCount", ex.getMessage());
		}
		return count;
	}
}
