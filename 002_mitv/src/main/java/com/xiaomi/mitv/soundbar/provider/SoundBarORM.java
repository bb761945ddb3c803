/*
 * Keeps the soundbar app's settings as name/value rows in one SQLite table, each stamped with the
 * local time of its last write. Every access goes through db(), which builds one shared open
 * helper for the application context and hands out its writable database. addSetting writes by
 * replacing on the unique name, getSettingItem reads one row, and the typed getters layer defaults
 * over getSettingValue.
 */
package com.xiaomi.mitv.soundbar.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The soundbar app's settings: one row per name in SQLite, with the time it was last written.
 */
public class SoundBarORM {

    public static final String Mibar_identify_name = "Mibar_identify_name";
    public static final String Mibar_identify_second_name = "Mibar_identify_second_name";
    /** The soundbar's Bluetooth name when none is set. */
    public static final String Mibar_identify_name_default_value = "Soundbar";

    /**
     * Names used as keys in the name column; callers pass them to addSetting and to the getters.
     */
    public static final String addressName = "soundbar_address";
    public static final String connectedSoundBar = "connected_soundbar";
    public static final String disConnectedSoundBar = "disconnected_soundbar";
    public static final String errorMessage = "error_message";
    public static final String dfuBeginUpdate = "dfu_begin_update";
    public static final String dfuEndUpdate = "dfu_end_update";
    public static final String dfuFilePath = "dfu_file_path";
    public static final String dfuCurrentVersion = "dfu_current_version";
    public static final String dfuCurrentVersionCode = "dfu_current_version_code";
    public static final String dfuPreVersion = "dfu_pre_version";
    public static final String dfu_update_request_received = "dfu_update_request_received";

    public static class Settings {
        public String value;
        public String date;
    }

    private static final String TABLE = "settings";
    /**
     * Shared by all calls, guarded by db()'s class lock, and replaced when a different application
     * context arrives.
     */
    private static SQLiteOpenHelper sHelper;
    private static Context sContext;

    private static synchronized SQLiteDatabase db(Context context) {
        // Comparing application contexts lets any activity or service of the same app reuse the
        // helper.
        if (sHelper == null || sContext != context.getApplicationContext()) {
            sContext = context.getApplicationContext();
            sHelper = new SQLiteOpenHelper(sContext, "soundbar.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // name is UNIQUE, which is what lets addSetting's CONFLICT_REPLACE turn a
                    // second write of a name into an overwrite.
                    db.execSQL("CREATE TABLE " + TABLE
                            + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT, date_time TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sHelper.getWritableDatabase();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static void addSetting(Context context, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        // Stamped in the default time zone to whole seconds; the string is stored and never parsed
        // back here.
        values.put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // On a duplicate name SQLite deletes the old row and inserts a new one, so _id changes
        // while the name keeps a single row.
        db(context).insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Null when the setting is absent. */
    public static Settings getSettingItem(Context context, String name) {
        Cursor c = db(context).query(TABLE, new String[] {"value", "date_time"}, "name = ?", new String[] {name},
                null, null, null);
        try {
            // No row for the name gives null; the finally block still closes the cursor.
            if (!c.moveToFirst()) {
                return null;
            }
            Settings s = new Settings();
            s.value = c.getString(0);
            s.date = c.getString(1);
            return s;
        } finally {
            c.close();
        }
    }

    /** Null when the setting is absent; the identify name falls back to its default. */
    public static String getSettingValue(Context context, String name) {
        Settings s = getSettingItem(context, name);
        // The default applies only when no row exists; a stored empty string is returned as is.
        if (s == null && Mibar_identify_name.equals(name)) {
            return Mibar_identify_name_default_value;
        }
        return s == null ? null : s.value;
    }

    public static int getIntValue(Context context, String name, int def) {
        try {
            // A missing setting passes null to parseInt, which throws, so absent and non-numeric
            // values both yield def.
            return Integer.parseInt(getSettingValue(context, name));
        } catch (Exception e) {
            return def;
        }
    }

    /** "1" and "true" are true, "0" and "false" false, anything else the default. */
    public static boolean getBooleanValue(Context context, String name, boolean def) {
        String value = getSettingValue(context, name);
        // "1" must match exactly while "true" ignores case, so "TRUE" is true but " 1" falls
        // through to def.
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) return true;
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) return false;
        return def;
    }
}
