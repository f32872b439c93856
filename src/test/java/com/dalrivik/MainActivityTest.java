/*
 * Runs the app end to end under Robolectric. Each test writes a job into backupstatus.txt and, for
 * a restore, the input into backupfiles.txt, starts the activity through com.dalrivik.Phone.start,
 * and then checks the output file, the status file or the provider rows. The job word backup or
 * restore is followed by digits naming the kinds: 0 for SMS, 1 for contacts and 2 for the call
 * log. A single digit uses a bare JSON array, and several digits use an object keyed sms, contact
 * and callLog. The data lives in phone.db inside the test's folder, so later calls to start with
 * the same folder see the earlier rows.
 */
package com.dalrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job of the app, started as the phone starts it (stubs/Phone). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final Uri SMS = Uri.parse("content://sms");
	private static final String SMS_JSON = "[{\"sms_number\":\"5551\",\"sms_body\":\"hi\",\"sms_date\":\"1\",\"sms_type\":\"1\"},"
			+ "{\"sms_number\":\"5552\",\"sms_body\":\"yo\",\"sms_date\":\"2\",\"sms_type\":\"2\"}]";
	private static final String CONTACT_JSON = "[{\"contact_name\":\"Ann\",\"contact_number\":\"5551\"},"
			+ "{\"contact_name\":\"Bob\",\"contact_number\":\"5552\"}]";
	private static final String CALL_JSON = "[{\"call_number\":\"5551\",\"call_name\":\"Ann\",\"call_date\":\"3\",\"call_type\":\"1\"},"
			+ "{\"call_number\":\"5553\",\"call_name\":\"-\",\"call_date\":\"4\",\"call_type\":\"3\"}]";

	/**
	 * Each newFolder call gives a test a fresh sdcard and phone.db, so tests never share rows.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the status file (and backupfiles.txt unless null), starts the phone, returns backupfiles.txt. */
	private String start(File dir, String status, String backup) throws Exception {
		// This path lies under the external storage directory that Phone.start points at
		// dir/sdcard.
		File folder = new File(dir, "sdcard/Dalrivik/Backup");
		folder.mkdirs();
		// A null status leaves no status file, and in that case the app only writes the counts.
		if (status != null) {
			write(new File(folder, "backupstatus.txt"), status);
		}
		if (backup != null) {
			write(new File(folder, "backupfiles.txt"), backup);
		}
		com.dalrivik.Phone.start(dir);
		File files = new File(folder, "backupfiles.txt");
		// Returns null when the app wrote no backupfiles.txt. The trim drops any trailing
		// whitespace from the output.
		return files.exists() ? read(files).trim() : null;
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String status(File dir) throws Exception {
		return read(new File(dir, "sdcard/Dalrivik/Backup/backupstatus.txt"));
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Arguments alternate key, value, so their count must be even. Every value is stored as its
	 * String.valueOf text, so 1 is stored as "1". With no pairs, an empty row is inserted, which
	 * is how raw contacts are created.
	 */
	private static Uri put(Uri uri, Object... keysAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			values.put((String) keysAndValues[i], String.valueOf(keysAndValues[i + 1]));
		}
		return resolver().insert(uri, values);
	}

	/** The given columns of each row, in insertion order: "a,b;c,d;". */
	private static String rows(Uri uri, String... columns) {
		StringBuilder text = new StringBuilder();
		try (Cursor cursor = resolver().query(uri, columns, null, null, null)) {
			while (cursor.moveToNext()) {
				for (int i = 0; i < columns.length; i++) {
					// A null column is appended as the text null.
					text.append(i > 0 ? "," : "").append(cursor.getString(i));
				}
				text.append(';');
			}
		}
		return text.toString();
	}

	/** Two SMS (one a draft), three contacts (one without a name) and two calls (one without a name). */
	private File phoneWithData() throws Exception {
		File dir = tmp.newFolder();
		// This first start registers PhoneProvider on this folder's phone.db. Without it, the
		// inserts below would have no provider to reach. The null status makes that run write
		// counts only.
		start(dir, null, null);
		put(SMS, "address", "5551", "body", "say \"hi\"", "date", 1, "type", 1);
		// A draft has no address, and the backup is expected to show a fixed placeholder as its
		// number.
		put(SMS, "body", "draft", "date", 2, "type", 3);
		contact("Ann", "5551");
		contact("Bob", "5552");
		contact(null, "5553");
		put(Calls.CONTENT_URI, Calls.NUMBER, "5551", Calls.CACHED_NAME, "Ann", Calls.DATE, 3, Calls.TYPE, 1);
		put(Calls.CONTENT_URI, Calls.NUMBER, "5554", Calls.DATE, 4, Calls.TYPE, 3);
		return dir;
	}

	/**
	 * The name row is added only when a name is given. The phones query then finds no name row,
	 * and the backup writes "-".
	 */
	private static void contact(String name, String number) {
		long id = ContentUris.parseId(put(RawContacts.CONTENT_URI));
		if (name != null) {
			put(Data.CONTENT_URI, Data.RAW_CONTACT_ID, id, Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE,
					StructuredName.DISPLAY_NAME, name);
		}
		put(Data.CONTENT_URI, Data.RAW_CONTACT_ID, id, Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number);
	}

	@Test
	public void countsEachKind() throws Exception {
		File dir = phoneWithData();
		start(dir, null, null);
		// Each line is kind=count with CRLF endings: 2 SMS, 3 contacts, 2 calls.
		assertEquals("0=2\r\n1=3\r\n2=2\r\n", read(new File(dir, "sdcard/Dalrivik/Backup/backuplist.txt")));
	}

	@Test
	public void backsUpSmsNewestFirst() throws Exception {
		File dir = phoneWithData();
		// The draft, dated 2, comes before the message dated 1. The quotes in the body come back
		// escaped.
		assertEquals("[{\"sms_number\":\"草稿\",\"sms_body\":\"draft\",\"sms_date\":\"2\",\"sms_type\":\"3\"},"
				+ "{\"sms_number\":\"5551\",\"sms_body\":\"say \\\"hi\\\"\",\"sms_date\":\"1\",\"sms_type\":\"1\"}]",
				start(dir, "backup0", null));
		assertEquals("backup_ready", status(dir));
	}

	@Test
	public void backsUpContacts() throws Exception {
		assertEquals("[{\"contact_name\":\"Ann\",\"contact_number\":\"5551\"},"
				+ "{\"contact_name\":\"Bob\",\"contact_number\":\"5552\"},"
				+ "{\"contact_name\":\"-\",\"contact_number\":\"5553\"}]",
				start(phoneWithData(), "backup1", null));
	}

	@Test
	public void backsUpCallLogNewestFirst() throws Exception {
		assertEquals("[{\"call_number\":\"5554\",\"call_name\":\"-\",\"call_date\":\"4\",\"call_type\":\"3\"},"
				+ "{\"call_number\":\"5551\",\"call_name\":\"Ann\",\"call_date\":\"3\",\"call_type\":\"1\"}]",
				start(phoneWithData(), "backup2", null));
	}

	@Test
	public void combinedBackupsHoldTheNamedParts() throws Exception {
		File dir = phoneWithData();
		String[] keys = { "sms", "contact", "callLog" };
		int[] sizes = { 2, 3, 2 };
		for (String parts : new String[] { "01", "02", "12", "012" }) {
			JSONObject backup = new JSONObject(start(dir, "backup" + parts, null));
			// The object holds exactly one key per digit. For "02" that means sms and callLog,
			// with 2 entries each.
			assertEquals(parts, parts.length(), backup.length());
			for (char part : parts.toCharArray()) {
				assertEquals(parts, sizes[part - '0'], backup.getJSONArray(keys[part - '0']).length());
			}
		}
	}

	@Test
	public void restoresSms() throws Exception {
		File dir = tmp.newFolder();
		start(dir, "restore0", SMS_JSON);
		// Type and date are restored as given, and every restored message gets read = 1.
		assertEquals("5551,hi,1,1,1;5552,yo,2,2,1;", rows(SMS, "address", "body", "date", "type", "read"));
		assertEquals("restore_ready", status(dir));
	}

	@Test
	public void restoredContactsComeBackInTheNextBackup() throws Exception {
		File dir = tmp.newFolder();
		start(dir, "restore1", CONTACT_JSON);
		assertEquals("Ann,5551;Bob,5552;", rows(Phone.CONTENT_URI, Phone.DISPLAY_NAME, Phone.NUMBER));
		// The restore input and the next backup must match exactly, so getContact's field names
		// and order must equal those importContacts reads.
		assertEquals(CONTACT_JSON, start(dir, "backup1", null));
	}

	@Test
	public void restoresCallLog() throws Exception {
		start(tmp.newFolder(), "restore2", CALL_JSON);
		assertEquals("5551,Ann,3,1;5553,-,4,3;",
				rows(Calls.CONTENT_URI, Calls.NUMBER, Calls.CACHED_NAME, Calls.DATE, Calls.TYPE));
	}

	@Test
	public void combinedRestoresRestoreTheNamedParts() throws Exception {
		String all = "{\"sms\":" + SMS_JSON + ",\"contact\":" + CONTACT_JSON + ",\"callLog\":" + CALL_JSON + "}";
		Uri[] uris = { SMS, Contacts.CONTENT_URI, Calls.CONTENT_URI };
		for (String parts : new String[] { "01", "02", "12", "012" }) {
			// A fresh folder on each pass keeps the counts of one pass from carrying into the
			// next.
			start(tmp.newFolder(), "restore" + parts, all);
			for (int part = 0; part < 3; part++) {
				int expected = parts.indexOf('0' + part) > -1 ? 2 : 0;
				// With limit -1 the trailing empty piece is kept. "1;2;" splits into three pieces,
				// giving 2 rows, and "" splits into one piece, giving 0 rows.
				assertEquals(parts + part, expected, rows(uris[part], "_id").split(";", -1).length - 1);
			}
		}
	}

	@Test
	public void handledMistakes() throws Exception {
		// no status file: only the count is written
		File dir = tmp.newFolder();
		assertEquals(null, start(dir, null, null));
		assertFalse(new File(dir, "sdcard/Dalrivik/Backup/backupstatus.txt").exists());
		// an empty phone backs up 0
		assertEquals("0", start(dir, "backup0", null));
		// a single-part restore of 0 inserts nothing
		start(dir, "restore2", "0");
		assertEquals("", rows(Calls.CONTENT_URI, Calls.NUMBER));
		assertEquals("restore_ready", status(dir));
		// a combined part stored as 0 is skipped
		start(dir, "restore012", "{\"sms\":" + SMS_JSON + ",\"contact\":0,\"callLog\":" + CALL_JSON + "}");
		// The contact part given as 0 adds no raw contacts, while the SMS and call-log parts in
		// the same job are still restored.
		assertEquals("", rows(Contacts.CONTENT_URI, Contacts._ID));
		// Without -1 the trailing empty piece is dropped, so "5551;5553;" gives 2. That is the two
		// calls from this job, because restore2 of "0" inserted none.
		assertEquals(2, rows(Calls.CONTENT_URI, Calls.NUMBER).split(";").length);
	}
}
