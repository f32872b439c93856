/*
 * Reads every message from the SMS provider, newest first by date, and returns them as a
 * hand-built JSON array string. Each object carries sms_number, sms_body, sms_date and sms_type,
 * all as quoted strings. With no rows it returns "0" instead of an array, the same convention the
 * call-log export uses.
 */
package com.dalrivik;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

public class ExportSms {
	private Context context;

	public ExportSms(Context context) {
		this.context = context;
	}

	private final String SMS_URI_ALL = "content://sms/";

	public String getSmsInPhone() {
		StringBuilder smsBuilder = new StringBuilder();
		try {
			ContentResolver cr = context.getContentResolver();
			String[] projection = new String[] { "_id", "address", "person",
					"body", "date", "type" };
			Uri uri = Uri.parse(SMS_URI_ALL);
			Cursor cur = cr.query(uri, projection, null, null, "date desc");
			// The indices start at -1 and are looked up only once the cursor has a first row.
			int phoneNumberColumn = -1;
			int smsbodyColumn = -1;
			int dateColumn = -1;
			int typeColumn = -1;

			smsBuilder.append("[");
			if (cur.moveToFirst()) {
				phoneNumberColumn = cur.getColumnIndex("address");
				smsbodyColumn = cur.getColumnIndex("body");
				dateColumn = cur.getColumnIndex("date");
				typeColumn = cur.getColumnIndex("type");

				do {
					String phoneNumber = cur.getString(phoneNumberColumn);
					// A message with no address gets a fixed placeholder text as its number, and a
					// missing body becomes an empty string, so neither is written as "null".
					if(phoneNumber==null){
						phoneNumber = "草稿";
					}
					String smsbody = cur.getString(smsbodyColumn);
					if (smsbody == null) {
						smsbody = "";
					}
					String date = cur.getString(dateColumn);
					String type = cur.getString(typeColumn);
					// values are escaped so quotes or line breaks keep the JSON valid
					smsBuilder.append("{\"sms_number\":" + JSONObject.quote(phoneNumber)
							+ ",");
					smsBuilder.append("\"sms_body\":" + JSONObject.quote(smsbody) + ",");
					smsBuilder.append("\"sms_date\":" + JSONObject.quote(String.valueOf(date)) + ",");
					smsBuilder.append("\"sms_type\":" + JSONObject.quote(String.valueOf(type)) + "},");
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (SQLiteException ex) {
			Log.d("SQLiteException in getSmsInPhone", ex.getMessage());

		}
		// The builder holds only "[" when no message was read; otherwise the trailing comma after
		// the last object is replaced by "]".
		if (smsBuilder.length()==1){
			return "0";
		}
		return smsBuilder.toString().substring(0,smsBuilder.length()-1) + "]";
	}
}
