/*
 * Keeps the centre's reports, feedback, configuration values, counters and own settings in one
 * SQLite database and hands them to the uploader. Clients' reports are written through the content
 * resolver at the centre's URIs, while the query, reset and mark-uploaded methods work on the
 * database directly. Every table except settings has an uploaded column holding '0' or '1'. Rows
 * start at '0', the query methods can restrict themselves to those rows, and uploadedData or
 * resetCounterData set '1' once a batch is sent. A single instance, made by getInstance, owns the
 * database helper and the worker thread.
 */
package com.xiaomi.mitv.idata.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The iData centre's store: one SQLite table for each content path (settings, data, feedback,
 * diagnosis, configuration, counter), and one worker thread for the centre's jobs. Writes from
 * clients go through the centre's content provider, so its observers hear of them.
 */
public class iDataCenterORM {

    public static final String SETTINGS = "settings";
    public static final String DATA = "data";
    public static final String FEEDBACK = "feedback";
    public static final String DIAGNOSIS = "diagnosis";
    public static final String CONFIGURATION = "configuration";
    public static final String COUNTER = "counter";

    /** Columns of the configuration path. */
    public static final String[] configProject = new String[] {"_id", "application", "name", "value", "uploaded",
            "app_id", "sub_app", "app_key", "date_time"};

    /**
     * Both are kept as rows of the settings table; the time is milliseconds since the epoch,
     * written by setLastDataCollectionTime.
     */
    private static final String LAST_COLLECTION_TIME = "last_data_collection_time";
    private static final String COLLECTION_INTERVAL = "data_collection_interval";

    private static iDataCenterORM sInstance;

    /**
     * The application context, compared in getInstance to decide whether the instance can be
     * reused.
     */
    private final Context mContext;
    private final SQLiteOpenHelper mHelper;
    private final Handler mWorker;

    public static class DataItem {
        public String app;
        public String appKey;
        public String key;
        public String data;
        public String dateTime;

        /** The reported JSON object. */
        public String toJson() {
            return data;
        }
    }

    public static class FeedBackItem {
        public String app;
        public String appKey;
        public String tag;
        public String subject;
        public String msg;
        public String phone;
        public String email;
        public String extendData;
        public String dateTime;

        public String toJson() throws org.json.JSONException {
            // JSONObject.put drops a key whose value is null, so null fields are absent from the
            // output rather than written as null; appKey is never included.
            JSONObject jo = new JSONObject();
            jo.put("app", app);
            jo.put("tag", tag);
            jo.put("subject", subject);
            jo.put("msg", msg);
            jo.put("phone", phone);
            jo.put("email", email);
            jo.put("extend_data", extendData);
            jo.put("date_time", dateTime);
            return jo.toString();
        }
    }

    public static class ConfigurationItem {
        public String AppID;
        public String AppKey;
        public String SubApp;
        public String Name;
        public String Value;
    }

    public static class CounterItem {
        public String key;
        public int count;
    }

    public static class CounterItemGroup {
        public String appId;
        public String appKey;
        public ArrayList<CounterItem> items = new ArrayList<CounterItem>();
    }

    private iDataCenterORM(Context context) {
        mContext = context;
        // Version 1 with an empty onUpgrade: onCreate runs only when the database file does not
        // exist yet, so the tables are created once.
        mHelper = new SQLiteOpenHelper(context, "idata_center.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + SETTINGS
                        + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT, date_time TEXT)");
                // data and diagnosis share one schema, which is what lets queryData read either
                // table with the same projection.
                for (String table : new String[] {DATA, DIAGNOSIS}) {
                    db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT,"
                            + " appname TEXT, appkey TEXT, key TEXT, data TEXT, uploaded TEXT DEFAULT '0', date_time TEXT)");
                }
                db.execSQL("CREATE TABLE " + FEEDBACK + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT, appkey TEXT,"
                        + " tag TEXT, subject TEXT, msg TEXT, phone TEXT, email TEXT, extend_data TEXT,"
                        + " uploaded TEXT DEFAULT '0', date_time TEXT)");
                db.execSQL("CREATE TABLE " + CONFIGURATION + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, application TEXT,"
                        + " name TEXT, value TEXT, uploaded TEXT DEFAULT '0', app_id TEXT, sub_app TEXT, app_key TEXT,"
                        + " date_time TEXT)");
                db.execSQL("CREATE TABLE " + COUNTER + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, app TEXT, appname TEXT,"
                        + " appkey TEXT, key TEXT, count INTEGER DEFAULT 0, uploaded TEXT DEFAULT '0', date_time TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Started before the Handler is made because getLooper needs a running thread; each
        // instance gets its own thread.
        HandlerThread worker = new HandlerThread("iDataCenterORM");
        worker.start();
        mWorker = new Handler(worker.getLooper());
    }

    public static synchronized iDataCenterORM getInstance(Context context) {
        Context app = context.getApplicationContext();
        // The application context is used both to build and to compare, so callers passing
        // different activities of one app share an instance. A different application context
        // replaces the instance with a new one that has its own helper and worker thread.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new iDataCenterORM(app);
        }
        return sInstance;
    }

    public SQLiteDatabase getDatabase() {
        // SQLiteOpenHelper opens the database on first use, running onCreate if needed, and
        // returns the same open database on later calls.
        return mHelper.getWritableDatabase();
    }

    /** The table behind a content path of the centre, or null for another path. */
    public static String tableOf(Uri uri) {
        // Only the first path segment counts: a path of /data/7 maps to data and /counter to
        // counter, while an empty path or an unknown name gives null.
        String path = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        for (String table : new String[] {SETTINGS, DATA, FEEDBACK, DIAGNOSIS, CONFIGURATION, COUNTER}) {
            if (table.equals(path)) return table;
        }
        return null;
    }

    /** Runs the job on the centre's worker thread, one job at a time. */
    public void post(Runnable job) {
        // The worker is a single HandlerThread, so jobs run in the order they were posted.
        mWorker.post(job);
    }

    /* ---- the centre's own settings ---- */

    private String getSetting(String name) {
        Cursor c = getDatabase().query(SETTINGS, new String[] {"value"}, "name = ?", new String[] {name}, null, null, null);
        try {
            // Null when no row has that name; the cursor is closed even if reading throws.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private void putSetting(String name, String value) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("value", value);
        cv.put("date_time", Utils.dateToString(new Date()));
        // Overwrites any earlier value of the name and stamps it with the current local time.
        getDatabase().insertWithOnConflict(SETTINGS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static String getStringValue(Context context, String name, String def) {
        String value = getInstance(context).getSetting(name);
        // The default is used only for a missing row; a stored empty string is returned as it is.
        return value == null ? def : value;
    }

    /** "1" and "true" are true, "0" and "false" false, anything else the default. */
    public static boolean getBooleanValue(Context context, String name, boolean def) {
        String value = getInstance(context).getSetting(name);
        // Example: "TRUE" or "1" give true and "False" gives false, while "01", "yes" or a missing
        // setting give def.
        if ("1".equals(value) || "true".equalsIgnoreCase(value)) return true;
        if ("0".equals(value) || "false".equalsIgnoreCase(value)) return false;
        return def;
    }

    public long getLastDataCollectionTime() {
        try {
            // A missing setting makes parseLong see null and throw, as does non-numeric text, so
            // both give 0.
            return Long.parseLong(getSetting(LAST_COLLECTION_TIME));
        } catch (Exception e) {
            return 0;
        }
    }

    public void setLastDataCollectionTime() {
        putSetting(LAST_COLLECTION_TIME, String.valueOf(System.currentTimeMillis()));
    }

    /** Minutes between two collections. */
    public long getDataCollectionInterval(int def) {
        try {
            // Same parsing as the collection time, but the fallback is the caller's def.
            return Long.parseLong(getSetting(COLLECTION_INTERVAL));
        } catch (Exception e) {
            return def;
        }
    }

    /* ---- what the centre uploads ---- */

    private static String notUploaded(boolean onlyNotUploaded) {
        // A null selection matches every row, so passing false reads uploaded and not-yet-uploaded
        // rows alike.
        return onlyNotUploaded ? "uploaded = '0'" : null;
    }

    private ArrayList<DataItem> queryData(String table, boolean onlyNotUploaded) {
        ArrayList<DataItem> items = new ArrayList<DataItem>();
        // Ordered by _id, so items come back in insertion order; the getString indexes follow this
        // projection.
        Cursor c = getDatabase().query(table, new String[] {"app", "appkey", "key", "data", "date_time"},
                notUploaded(onlyNotUploaded), null, null, null, "_id");
        while (c.moveToNext()) {
            DataItem item = new DataItem();
            item.app = c.getString(0);
            item.appKey = c.getString(1);
            item.key = c.getString(2);
            item.data = c.getString(3);
            item.dateTime = c.getString(4);
            items.add(item);
        }
        c.close();
        return items;
    }

    public ArrayList<DataItem> queryAllData(boolean onlyNotUploaded) {
        return queryData(DATA, onlyNotUploaded);
    }

    public ArrayList<DataItem> queryDiagnosisData(boolean onlyNotUploaded) {
        return queryData(DIAGNOSIS, onlyNotUploaded);
    }

    public ArrayList<FeedBackItem> queryAllFeedBackData(boolean onlyNotUploaded) {
        ArrayList<FeedBackItem> items = new ArrayList<FeedBackItem>();
        Cursor c = getDatabase().query(FEEDBACK, new String[] {"app", "appkey", "tag", "subject", "msg", "phone",
                "email", "extend_data", "date_time"}, notUploaded(onlyNotUploaded), null, null, null, "_id");
        while (c.moveToNext()) {
            FeedBackItem item = new FeedBackItem();
            item.app = c.getString(0);
            item.appKey = c.getString(1);
            item.tag = c.getString(2);
            item.subject = c.getString(3);
            item.msg = c.getString(4);
            item.phone = c.getString(5);
            item.email = c.getString(6);
            item.extendData = c.getString(7);
            item.dateTime = c.getString(8);
            items.add(item);
        }
        c.close();
        return items;
    }

    public ArrayList<ConfigurationItem> queryAllConfigurationData(boolean onlyNotUploaded) {
        ArrayList<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
        Cursor c = getDatabase().query(CONFIGURATION, new String[] {"app_id", "app_key", "sub_app", "name", "value"},
                notUploaded(onlyNotUploaded), null, null, null, "_id");
        while (c.moveToNext()) {
            ConfigurationItem item = new ConfigurationItem();
            item.AppID = c.getString(0);
            item.AppKey = c.getString(1);
            item.SubApp = c.getString(2);
            item.Name = c.getString(3);
            item.Value = c.getString(4);
            items.add(item);
        }
        c.close();
        return items;
    }

    /** Counters changed since their last upload, grouped by application. */
    public Collection<CounterItemGroup> queryCounterData() {
        // A LinkedHashMap keeps groups in the order their application first appears. Example: rows
        // (a, x, 3), (b, z, 5), (a, y, 1) give group a with x=3 and y=1, then group b with z=5. A
        // group's appKey comes from its first row.
        Map<String, CounterItemGroup> groups = new LinkedHashMap<String, CounterItemGroup>();
        // Unlike the other queries, this one always skips rows already marked uploaded.
        Cursor c = getDatabase().query(COUNTER, new String[] {"app", "appkey", "key", "count"}, "uploaded = '0'",
                null, null, null, "_id");
        while (c.moveToNext()) {
            CounterItemGroup group = groups.get(c.getString(0));
            if (group == null) {
                group = new CounterItemGroup();
                group.appId = c.getString(0);
                group.appKey = c.getString(1);
                groups.put(group.appId, group);
            }
            CounterItem item = new CounterItem();
            item.key = c.getString(2);
            item.count = c.getInt(3);
            group.items.add(item);
        }
        c.close();
        return groups.values();
    }

    /** After an upload: the application's counters start again from zero. */
    public void resetCounterData(String appId) {
        // Every counter row of the application, whatever its key, gets count 0 and uploaded '1',
        // so queryCounterData leaves those rows out until one of them is marked '0' again.
        ContentValues cv = new ContentValues();
        cv.put("count", 0);
        cv.put("uploaded", "1");
        cv.put("date_time", Utils.dateToString(new Date()));
        getDatabase().update(COUNTER, cv, "app = ?", new String[] {appId});
    }

    /** Marks the application's rows of that path uploaded; with a key, only that key's rows. */
    public void uploadedData(Uri uri, String app, String key) {
        ContentValues cv = new ContentValues();
        cv.put("uploaded", "1");
        // A null key marks every row of the application in that table; tableOf picks the table
        // from the URI's first segment.
        if (key == null) {
            getDatabase().update(tableOf(uri), cv, "app = ?", new String[] {app});
        } else {
            getDatabase().update(tableOf(uri), cv, "app = ? and key = ?", new String[] {app, key});
        }
    }

    /* ---- reports from clients ---- */

    /** A report of the application; a value that is not a JSON object is kept as {key: value}. */
    public void sendDataBack(String app, String appKey, String key, String value) {
        String data;
        try {
            // A value that already parses as a JSON object is stored in JSONObject's compact form.
            // Example: key "vol" and value "42" fail here and become {"vol":"42"}, while value
            // {"a": 1} stays an object.
            data = new JSONObject(value).toString();
        } catch (Exception e) {
            try {
                data = new JSONObject().put(key, value).toString();
            } catch (Exception ne) {
                // Wrapping fails only if JSONObject rejects the key, for instance a null one; the
                // report is then dropped without any sign to the caller.
                return;
            }
        }
        ContentValues cv = new ContentValues();
        cv.put("app", app);
        cv.put("appkey", appKey);
        cv.put("appname", "");
        cv.put("key", key);
        cv.put("data", data);
        cv.put("uploaded", "0");
        cv.put("date_time", Utils.dateToString(new Date()));
        mContext.getContentResolver().insert(iDataAPI.DATA_CONTENT_URI, cv);
    }

    /** A report of this app itself. */
    public void sendDataBack(String key, String value) {
        // Uses this package's name as the application and iDataAPI.AppKey as its key.
        sendDataBack(mContext.getPackageName(), iDataAPI.AppKey, key, value);
    }

    /** False for an empty application or tag, or when the row could not be stored. */
    public boolean sendFeedback(String application, String applicationKey, String tag, String subject, String msg,
            String phone, String email, String extend_data) {
        if (application == null || application.length() == 0 || tag == null || tag.length() == 0) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put("app", application);
        cv.put("appkey", applicationKey);
        cv.put("tag", tag);
        cv.put("subject", subject);
        cv.put("msg", msg);
        cv.put("phone", phone);
        cv.put("email", email);
        cv.put("extend_data", extend_data);
        cv.put("uploaded", "0");
        cv.put("date_time", Utils.dateToString(new Date()));
        // True when the resolver returned a row URI; a null from insert reports failure.
        return mContext.getContentResolver().insert(iDataAPI.FEEDBACK_CONTENT_URI, cv) != null;
    }
}
