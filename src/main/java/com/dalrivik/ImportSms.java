/*
 * Writes SMS records from a JSON array into the SMS provider, one insert per element, reading the
 * keys that ExportSms writes. Every restored message is marked read with status -1, whatever its
 * state was when it was backed up.
 */
package com.dalrivik;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportSms {
	private Context context;
	private ContentResolver conResolver;
	private final String ADDRESS = "address";
	private final String DATE = "date";
	private final String READ = "read";
	private final String STATUS = "status";
	private final String TYPE = "type";
	private final String BODY = "body";

	public ImportSms(Context context) {
		this.context = context;
		conResolver = context.getContentResolver();
	}

	/**
	 * A missing key in any element throws JSONException, which stops the loop; messages already
	 * inserted stay. "success" is logged only when every element went in, and also for an empty
	 * array.
	 */
	public void restore(JSONArray jsonSmsarray) {
		try {
			if (jsonSmsarray.length() > 0) {
				for (int i = 0; i < jsonSmsarray.length(); i++) {
					Log.d("restoreSMS", "round " + i);
					JSONObject jsonObj = (JSONObject) jsonSmsarray.get(i);
					String sms_number = jsonObj.getString("sms_number");
					String sms_body = jsonObj.getString("sms_body");
					String sms_date = jsonObj.getString("sms_date");
					String sms_type = jsonObj.getString("sms_type");
					ContentValues values = new ContentValues();
					values.put(ADDRESS, sms_number);
					values.put(BODY, sms_body);
					values.put(DATE, sms_date);
					values.put(TYPE, sms_type);
					values.put(READ, "1");
					values.put(STATUS, "-1");
					conResolver.insert(Uri.parse("content://sms"), values);
				}
			}
			Log.d("restoreSMS", "success");
		} catch (JSONException e) {
			Log.d("restoreSMS", e.toString());
		}
	}
}
