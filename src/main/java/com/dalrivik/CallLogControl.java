/*
 * Reads the device call log into a hand-built JSON array string, and writes such an array back as
 * new call-log rows. getCallLog queries number, cached name, date and type for every call and
 * emits one object per row with the keys call_number, call_name, call_date and call_type. restore
 * reads those same four keys, so its input is getCallLog's output once parsed. Both methods use
 * the resolver taken from the context in the constructor.
 */
package com.dalrivik;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.CallLog;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallLogControl {
	private Context context;
	private ContentResolver contentResolver;

	public CallLogControl(Context context) {
		this.context = context;
		contentResolver = context.getContentResolver();
	}

	/**
	 * Returns "[{...},{...}]" with every value as a quoted string, or "0" when the query finds no
	 * rows. Each object is appended with a trailing comma and the last character is cut at the
	 * end: for two rows the builder holds "[{..},{..}," and becomes "[{..},{..}]".
	 */
	public String getCallLog() {
		StringBuilder calllogStr = new StringBuilder();
		try {
			Cursor callLog = contentResolver.query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
							CallLog.Calls.DATE, CallLog.Calls.TYPE }, null, null,
					CallLog.Calls.DEFAULT_SORT_ORDER);
			calllogStr.append("[");
			if (callLog.moveToFirst()) {
				int callNumberColumn = callLog
						.getColumnIndex(CallLog.Calls.NUMBER);
				int callNameColumn = callLog
						.getColumnIndex(CallLog.Calls.CACHED_NAME);
				int callDateColumn = callLog
						.getColumnIndex(CallLog.Calls.DATE);
				int callTypeColumn = callLog
						.getColumnIndex(CallLog.Calls.TYPE);
				do {
					String callNumber = callLog.getString(callNumberColumn);
					String callLogName = callLog.getString(callNameColumn);
					// A call with no cached name is written as "-", while a null number, date or
					// type goes through String.valueOf and becomes the text "null".
					if(callLogName==null){
						callLogName = "-";
					}
					String callDate = callLog.getString(callDateColumn);
					String callType = callLog.getString(callTypeColumn);
					// values are escaped so quotes or line breaks keep the JSON valid
					calllogStr.append("{\"call_number\":" + JSONObject.quote(String.valueOf(callNumber)) + ",");
					calllogStr.append("\"call_name\":" + JSONObject.quote(callLogName) + ",");
					calllogStr.append("\"call_date\":" + JSONObject.quote(String.valueOf(callDate)) + ",");
					calllogStr.append("\"call_type\":" + JSONObject.quote(String.valueOf(callType)) + "},");
				} while (callLog.moveToNext());
			}
			callLog.close();
		} catch (SQLiteException ex) {
			Log.d("SQLiteException in getCallLogInPhone", ex.getMessage());
		}
		// Only "[" was appended, so no row was read.
		if (calllogStr.length()==1){
			return "0";
		}
		return calllogStr.toString().substring(0,calllogStr.length()-1) + "]";
	}
	/**
	 * Inserts one call-log row per element, in array order. A missing key throws JSONException,
	 * which ends the loop at that element; rows inserted before it stay.
	 */
	public void restore(JSONArray jsonCalllogArray) {
		try {
			if (jsonCalllogArray.length() > 0) {

				for (int i = 0; i < jsonCalllogArray.length(); i++) {
					Log.d("restoreCallLog", "round " + i);
					JSONObject jsonObj = (JSONObject) jsonCalllogArray.get(i);
					String callNumber = jsonObj.getString("call_number");
					String callLogName = jsonObj.getString("call_name");
					String callDate = jsonObj.getString("call_date");
					String callType = jsonObj.getString("call_type");
					ContentValues values = new ContentValues();
					values.put(CallLog.Calls.NUMBER, callNumber);
					values.put(CallLog.Calls.CACHED_NAME, callLogName);
					values.put(CallLog.Calls.DATE, callDate);
					values.put(CallLog.Calls.TYPE, callType);
					contentResolver.insert(CallLog.Calls.CONTENT_URI, values);

				}
			}
		} catch (JSONException e) {
			Log.d("restoreCallLog", e.toString()); 
		}
	}
}
