/*
 * Runs a backup or restore of SMS, contacts and call log each time the activity is created,
 * steered by files under Dalrivik/Backup on external storage. onCreate first writes the current
 * counts to backuplist.txt, then reads backupstatus.txt. A status containing "backup" makes
 * ExportExecute write the chosen data to backupfiles.txt, and one containing "restore" makes
 * ImportExecute read that file back. In status strings the digits 0, 1 and 2 stand for SMS,
 * contacts and call log, so "backup02" means SMS plus call log. After a run the status file is
 * overwritten with backup_ready or restore_ready.
 */
package com.dalrivik;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
	private GetCount getcount;
	private ExportSms exportSms;
	private ImportSms importSms;
	private CallLogControl callLogControl;
	private ContactsControl contactControl;
	

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getcount = new GetCount(this);
		exportSms = new ExportSms(this);
		importSms = new ImportSms(this);
		callLogControl = new CallLogControl(this);
		contactControl = new ContactsControl(this);
		// Counts are refreshed on every launch, before the status is read. This also creates the
		// Backup directory that Change2Ready later writes into.
		exportTotalCount();
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/Dalrivik/Backup/backupstatus.txt";
		// ReadFile yields "" when the status file is missing, so neither branch runs. The "backup"
		// test comes first, so a status holding both words counts as a backup. Both ready statuses
		// still match a branch: each reaches its Execute method, matches no case and is written
		// back unchanged.
		String backup_status = ReadFile(path);
		if (backup_status.indexOf("backup") > -1) {
			ExportExecute(backup_status);
		} else if (backup_status.indexOf("restore") > -1) {
			ImportExecute(backup_status);
		}
	}

	/**
	 * 写入总数
	 */
	private void exportTotalCount() {
		// Builds one "key=count" line per type, each ended by CRLF: 12 messages, 3 contacts and 40
		// calls give "0=12", "1=3" and "2=40".
		String count = "";
		count += "0=" + getcount.getSmsCount() + "\r\n";
		count += "1=" + getcount.getContactsCount() + "\r\n";
		count += "2=" + getcount.getCallLogCount() + "\r\n";

		Log.d("backup&restore", count);
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/Dalrivik/Backup";
		File pathfile = new File(path);
		if (!pathfile.exists()) {
			pathfile.mkdirs();
		}
		File saveFile = new File(path + "/backuplist.txt");
		Log.d("backup&restore", saveFile.getAbsolutePath());
		try (FileOutputStream outStream = new FileOutputStream(saveFile)) {
			outStream.write(count.getBytes());
		} catch (Exception e) {
			Log.d("backup&restore", e.toString());
		}
	}

	/**
	 * A single type writes its bare array, or "0" when empty. Two or three types are joined into
	 * one object keyed sms, contact and callLog, where an empty part appears as the number 0, e.g.
	 * {"sms":0,"callLog":[...]}. An unknown status writes nothing but still marks backup_ready.
	 */
	public void ExportExecute(String backup_status) {
		if (backup_status.equals("backup0")) {
			String smsInfo = exportSms.getSmsInPhone();
			writeFiles2SD(smsInfo);
			Log.d("backup&restore", "backup sms success");
		} else if (backup_status.equals("backup1")) {
			String contactInfo = contactControl.getContact();
			writeFiles2SD(contactInfo);
			Log.d("backup&restore", "backup contact success");
		} else if (backup_status.equals("backup2")) {
			String callLogInfo = callLogControl.getCallLog();
			writeFiles2SD(callLogInfo);
			Log.d("backup&restore", "backup callLog success");

		} else if (backup_status.equals("backup01")) {
			String smsInPhone = exportSms.getSmsInPhone();
			String contactInPhone = contactControl.getContact();
			String contactJson = "\"contact\":" + contactInPhone + "}";
			writeFiles2SD("{\"sms\":" + smsInPhone + "," + contactJson);
			Log.d("backup&restore", "backup sms&contact success");

		} else if (backup_status.equals("backup02")) {
			String smsInPhone = exportSms.getSmsInPhone();
			String callLogInPhone = callLogControl.getCallLog();
			String calllogJson = "\"callLog\":" + callLogInPhone + "}";
			writeFiles2SD("{\"sms\":" + smsInPhone + "," + calllogJson);
			Log.d("backup&restore", "backup sms&callLog success");

		} else if (backup_status.equals("backup12")) {
			String contactInPhone = contactControl.getContact();
			String callLogInPhone = callLogControl.getCallLog();
			String calllogJson = "\"callLog\":" + callLogInPhone + "}";
			writeFiles2SD("{\"contact\":" + contactInPhone + "," + calllogJson);
			Log.d("backup&restore", "backup calllog&contact success");

		} else if (backup_status.equals("backup012")) {
			String smsJson = "{\"sms\":" + exportSms.getSmsInPhone() + ",";
			String contactJson = "\"contact\":" + contactControl.getContact()
					+ ",";
			String callLogJson = "\"callLog\":" + callLogControl.getCallLog()
					+ "}";
			writeFiles2SD(smsJson + contactJson + callLogJson);
			Log.d("backup&restore", "backup sms&contact&callLog success");

		}
		Change2Ready("backup_ready");
	}

	// 获取json信息
	private String getJson() {
		String jsonPath = Environment.getExternalStorageDirectory().getPath()
				+ "/Dalrivik/Backup/backupfiles.txt";
		return ReadFile(jsonPath);
	}

	/**
	 * For one type the file holds a bare array, which is skipped when it is "0". For several types
	 * it holds an object whose parts are read with optJSONArray. If parsing fails, the
	 * JSONException skips Change2Ready, so the restore status stays in place and the next launch
	 * runs it again.
	 */
	public void ImportExecute(String backup_status) {
		String json = getJson();
		try {
			if (backup_status.equals("restore0")) {

				if (!json.equals("0")) {
					JSONArray smsJson = new JSONArray(json);
					importSms.restore(smsJson);
					Log.d("backup&restore", "restore sms success");
				}

			} else if (backup_status.equals("restore1")) {
				if (!json.equals("0")) {
					JSONArray contactJson = new JSONArray(json);
					contactControl.importContacts(contactJson);
					Log.d("backup&restore", "restore contact success");

				}

			} else if (backup_status.equals("restore2")) {
				if (!json.equals("0")) {
					JSONArray callLogJson = new JSONArray(json);
					callLogControl.restore(callLogJson);
					Log.d("backup&restore", "restore callLog success");
				}

			} else if (backup_status.equals("restore01")) {
				JSONObject jsonObj = new JSONObject(json);
				// a part without entries is stored as 0 instead of an array
				JSONArray smsJson = jsonObj.optJSONArray("sms");
				if (smsJson != null) {
					importSms.restore(smsJson);
				}
				JSONArray contactJson = jsonObj.optJSONArray("contact");
				if (contactJson != null) {
					contactControl.importContacts(contactJson);
				}

				Log.d("backup&restore", "restore contact&Sms success");

			} else if (backup_status.equals("restore02")) {
				JSONObject jsonObj = new JSONObject(json);
				JSONArray smsJson = jsonObj.optJSONArray("sms");
				if (smsJson != null) {
					importSms.restore(smsJson);
				}
				JSONArray callLogJson = jsonObj.optJSONArray("callLog");
				if (callLogJson != null) {
					callLogControl.restore(callLogJson);
				}
				Log.d("backup&restore", "restore callLog&Sms success");

			} else if (backup_status.equals("restore12")) {
				JSONObject jsonObj = new JSONObject(json);
				JSONArray contactJson = jsonObj.optJSONArray("contact");
				if (contactJson != null) {
					contactControl.importContacts(contactJson);
				}
				JSONArray callLogJson = jsonObj.optJSONArray("callLog");
				if (callLogJson != null) {
					callLogControl.restore(callLogJson);
				}
				Log.d("backup&restore", "restore callLog&contact success");

			} else if (backup_status.equals("restore012")) {

				JSONObject jsonObj = new JSONObject(json);
				JSONArray smsJson = jsonObj.optJSONArray("sms");
				if (smsJson != null) {
					importSms.restore(smsJson);
				}
				JSONArray contactJson = jsonObj.optJSONArray("contact");
				if (contactJson != null) {
					contactControl.importContacts(contactJson);
				}
				JSONArray callLogJson = jsonObj.optJSONArray("callLog");
				if (callLogJson != null) {
					callLogControl.restore(callLogJson);
				}
				Log.d("backup&restore", "restore callLog&contact&sms success");
			}
			Change2Ready("restore_ready");
		} catch (JSONException e) {
			Log.d("backup&restore", e.toString());
		}
	}

	// 写入
	private void writeFiles2SD(String msgInfo) {
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/Dalrivik/Backup";
		File pathfile = new File(path);
		if (!pathfile.exists()) {
			pathfile.mkdirs();
		}
		// The file is opened with append set to false, so each backup replaces the previous file.
		// The blank line written first is dropped again when ReadFile joins the lines.
		try (FileWriter fw = new FileWriter(path + "/backupfiles.txt", false);
				BufferedWriter bw = new BufferedWriter(fw)) {
			bw.newLine();
			bw.write(msgInfo);
		} catch (Exception e) {
			Log.d("restore", e.toString());
		}
	}

	// 读取
	private String ReadFile(String path) {
		// Joins all lines of the file with no separator between them. If the file cannot be opened
		// it returns "", and on a later read error it returns what was read so far.
		BufferedReader reader = null;
		String laststr = "";
		try {

			File file = new File(path);
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
				laststr += tempString;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return laststr;
	}

	/**
	 * 备份或恢复完毕处理状态
	 * 
	 * @param status
	 */
	private void Change2Ready(String status) {
		// Overwrites the status file with the given text. It does not create the directory,
		// relying on exportTotalCount having done so in onCreate.
		String path = Environment.getExternalStorageDirectory().getPath()
				+ "/Dalrivik/Backup";
		File saveFile = new File(path + "/backupstatus.txt");
		try (FileOutputStream outStream = new FileOutputStream(saveFile)) {
			outStream.write(status.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
