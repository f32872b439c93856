/*
 * Moves contacts between the device's contacts provider and a JSON text form: getContact reads
 * every phone-number row, with its contact's display name, into a JSON array string, and
 * importContacts writes such an array back as new raw contacts. Both go through the single
 * ContentResolver taken from the Context at construction.
 */
package com.dalrivik;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsControl {
	private ContentResolver contentResolver;

	public ContactsControl(Context context) {
		contentResolver = context.getContentResolver();
	}

	/**
	 * The JSON is built by hand. Each row appends an object and a trailing comma, and the last
	 * comma is cut off before the closing bracket. For one row Ann/5551 the builder holds
	 * [{"contact_name":"Ann","contact_number":"5551"}, and the result ends in }].
	 */
	public String getContact() {
		StringBuilder contactStr = new StringBuilder();
		try {
			Cursor contact = contentResolver.query(Phone.CONTENT_URI,
					new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, null);
			contactStr.append("[");
			if (contact.moveToFirst()) {
				int contactNameColumn = contact.getColumnIndex(Phone.DISPLAY_NAME);
				int contactNumberColumn = contact.getColumnIndex(Phone.NUMBER);
				do {
					String contactName = contact.getString(contactNameColumn);
					// A number with no display name is written with the name "-", so the name
					// field never holds null.
					if (contactName == null) {
						contactName = "-";
					}
					String contactNumber = contact.getString(contactNumberColumn);
					contactStr.append("{\"contact_name\":" + JSONObject.quote(contactName) + ",");
					// String.valueOf turns a null number into the text null, so quote always
					// receives a non-null string.
					contactStr.append("\"contact_number\":" + JSONObject.quote(String.valueOf(contactNumber)) + "},");
				} while (contact.moveToNext());
			}
			contact.close();
		} catch (SQLiteException ex) {
			Log.d("SQLiteException in getContact", ex.getMessage());
		}
		// A length of 1 means only the opening bracket was written, so no rows were read and the
		// caller gets the string 0 instead of an empty array.
		if (contactStr.length() == 1) {
			return "0";
		}
		return contactStr.toString().substring(0, contactStr.length() - 1) + "]";
	}

	/**
	 * Each element must hold the string fields contact_name and contact_number. A JSONException on
	 * any element ends the loop, and the contacts before it stay inserted.
	 */
	public void importContacts(JSONArray jsonContactArray) {
		try {
			for (int i = 0; i < jsonContactArray.length(); i++) {
				Log.d("importContacts", "round " + i);
				JSONObject jsonObj = jsonContactArray.getJSONObject(i);
				String contactName = jsonObj.getString("contact_name");
				String contactNumber = jsonObj.getString("contact_number");
				// An empty raw contact is inserted first, so that its id can tie the name row and
				// the number row together.
				long rawContactId = ContentUris.parseId(contentResolver.insert(
						RawContacts.CONTENT_URI, new ContentValues()));
				ContentValues values = new ContentValues();
				values.put(Data.RAW_CONTACT_ID, rawContactId);
				values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
				values.put(StructuredName.DISPLAY_NAME, contactName);
				contentResolver.insert(Data.CONTENT_URI, values);
				// The same ContentValues is reused, so RAW_CONTACT_ID carries over to the phone
				// row and only the mimetype and data columns change.
				values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				values.remove(StructuredName.DISPLAY_NAME);
				values.put(Phone.NUMBER, contactNumber);
				values.put(Phone.TYPE, Phone.TYPE_MOBILE);
				contentResolver.insert(Data.CONTENT_URI, values);
			}
		} catch (JSONException e) {
			Log.d("importContacts", e.toString());
		}
	}
}
