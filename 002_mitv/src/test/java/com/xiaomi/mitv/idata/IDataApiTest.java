/*
 * Exercises iDataAPI and Counter through the test application's content resolver and reads the
 * results back with first(). Writes made by Counter and reportSend show up only later, so those
 * tests poll with Host.runUntil instead of reading at once.
 */
package com.xiaomi.mitv.idata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.xiaomi.mitv.host.Host;
import com.xiaomi.mitv.idata.util.Counter;
import com.xiaomi.mitv.idata.util.iDataAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A4: what apps keep in and report to the iData centre through iDataAPI and Counter. */
@RunWith(RobolectricTestRunner.class)
public class IDataApiTest {
    static final String APP = "com.example.app";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the first matching row's value for one column, or null when nothing matches;
     * IDataCenterTest uses it too.
     */
    static String first(Application app, android.net.Uri uri, String column, String where) {
        Cursor c = app.getContentResolver().query(uri, new String[] {column}, where, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void applicationSettingChangesAnExistingRow() {
        ContentValues row = new ContentValues();
        row.put("application", APP);
        row.put("sub_app", APP);
        row.put("name", "theme");
        row.put("value", "dark");
        // The row is inserted straight through the resolver, so the setter is tested only on a row
        // that already exists.
        app.getContentResolver().insert(iDataAPI.CONFIGURATION_CONTENT_URI, row);

        assertEquals("dark", iDataAPI.getApplicationSettings(app, APP, "key", "theme"));
        assertTrue(iDataAPI.setApplicationSettings(app, APP, "key", "theme", "light"));
        assertEquals("light", iDataAPI.getApplicationSettings(app, APP, "key", "theme"));
        // After the setter runs, the row's uploaded column is "0", unlike the "1" that fetched
        // cloud rows get in IDataCenterTest.
        assertEquals("0", first(app, iDataAPI.CONFIGURATION_CONTENT_URI, "uploaded", "name = 'theme'"));
    }

    @Test
    public void absentSettingOrEmptyNamesGiveNothing() {
        // Setting an absent name returns false rather than creating the row, and reading it gives
        // an empty string, not null.
        assertFalse(iDataAPI.setApplicationSettings(app, APP, "key", "absent", "x"));
        assertEquals("", iDataAPI.getApplicationSettings(app, APP, "key", "absent"));
        assertFalse(iDataAPI.setApplicationSettings(app, "", "key", "theme", "x"));
        assertFalse(iDataAPI.setSystemSettings(app, "ns", "", "x"));
        assertEquals("", iDataAPI.getSystemSettings(app, "ns", ""));
    }

    @Test
    public void countsAddUp() throws Exception {
        Counter.count(app, APP, "key", "launch", 1);
        Counter.count(app, APP, "key", "launch", 2);
        // 1 plus 2 must add up to 3 in one row for the key; the wait polls until the asynchronous
        // writes land.
        Host.runUntil(() -> "3".equals(first(app, Counter.COUNTER_CONTENT_URI, "count", "key = 'launch'")));
    }

    @Test
    public void feedbackIsKeptUnlessItHasNoApplication() {
        assertTrue(iDataAPI.sendFeedback(app, APP, "key", "crash", "subject", "it stopped", "123", "a@b.c", "{}"));
        assertEquals("it stopped", first(app, iDataAPI.FEEDBACK_CONTENT_URI, "msg", "tag = 'crash'"));
        // An empty application name rejects the feedback outright.
        assertFalse(iDataAPI.sendFeedback(app, "", "key", "crash", "subject", "msg", "", "", ""));
    }

    @Test
    public void reportKeepsJsonAndWrapsOtherValues() throws Exception {
        iDataAPI.reportSend(app, APP, "key", "mode", "{\"hdmi\":2}");
        Host.runUntil(() -> "{\"hdmi\":2}".equals(first(app, iDataAPI.DATA_CONTENT_URI, "data", "app = '" + APP + "'")));
        iDataAPI.reportSend(app, APP, "key", "mode", "not json");
        // Non-JSON data is wrapped as an object keyed by the report name; the wait passes once the
        // first row for the app holds that form.
        Host.runUntil(() -> "{\"mode\":\"not json\"}".equals(first(app, iDataAPI.DATA_CONTENT_URI, "data", "app = '" + APP + "'")));
    }
}
