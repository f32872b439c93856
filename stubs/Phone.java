/*
 * Stand-in for the phone's start: under Robolectric, points external storage at <DIR>/sdcard, keeps
 * the stand-in providers' data in <DIR>/phone.db and starts MainActivity once.
 * Run: mvn -q test -Dtest=Phone -Dphone=DIR
 */
package com.dalrivik;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Phone {
	@Test
	public void start() {
		start(new File(System.getProperty("phone")));
	}

	public static void start(File dir) {
		ShadowEnvironment.setExternalStorageDirectory(new File(dir, "sdcard").toPath());
		PhoneProvider.file = new File(dir, "phone.db");
		Robolectric.setupContentProvider(PhoneProvider.class, "sms;call_log;com.android.contacts");
		Robolectric.buildActivity(MainActivity.class).setup();
	}
}
