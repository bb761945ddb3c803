/*
 * Keeps per-application, per-tag event counters in a content provider table. count hands each
 * increment to one background thread, started on first use. That thread looks up the row for the
 * application and tag, then either adds the step to the stored count or inserts a new row that
 * starts at the step. Either way it stamps the local time and clears the uploaded flag. Because
 * every increment runs on that single thread, read-then-write updates issued through count in this
 * process do not interleave.
 */
package com.xiaomi.mitv.idata.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Counter {
       
        public static final String AUTHORITY = "com.xiaomi.mitv.idata.center";
        
        /**
         * Same authority as iDataAPI, which re-exports this URI as its own COUNTER_CONTENT_URI.
         */
        public static final Uri COUNTER_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/counter");
        /**
         * Column names of the counter table; APPID maps to the column named appname, which count
         * fills with an empty string on insert.
         */
        public static class CounterCol {
            
            public static final String ID = "_id";
            public static final String APP = "app";
            public static final String APPID = "appname";
            public static final String APPKEY = "appkey";
            public static final String KEY = "key";
            public static final String COUNT = "count";
            public static final String UPLOADED = "uploaded";
            public static final String CHANGEDATE = "date_time";
            
        }
        /**
         * Projection holding every counter column, in the same order as CounterCol.
         */
        public static String counterProject[] = new String[] { 
            CounterCol.ID,
            CounterCol.APP,
            CounterCol.APPID,
            CounterCol.APPKEY,
            CounterCol.KEY,
            CounterCol.COUNT,
            CounterCol.UPLOADED,
            CounterCol.CHANGEDATE};
        
        /**
         * Both are created together on the first count call under the class lock and kept for the
         * life of the process, so all later calls post to the same thread.
         */
        private static HandlerThread ht = null;
        private static Handler backHandler = null;
        
        /**
         * Adds step to the counter of the given application and tag on a background thread,
         * creating the counter row when it does not exist yet.
         */
        public synchronized static void count(final Context context, final String applicationID, final String applicationKey,final String tag,final int step) {
            // Because this runs inside a synchronized static method, concurrent count calls cannot
            // start two threads.
            if (ht == null) {
                ht = new HandlerThread("iDataAPI_Thread");
                ht.start();

                backHandler = new Handler(ht.getLooper());
            }
            backHandler.post(new Runnable() {                
                @Override
                public void run() {
                    try {
                        // sqlEscapeString quotes the values; String.valueOf turns a null id or tag
                        // into the text null, so the lookup then matches rows stored under that
                        // literal text.
                        String where = CounterCol.APP + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(applicationID))
                                + " AND " + CounterCol.KEY + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(tag));
                        Cursor cursor = context.getContentResolver().query(COUNTER_CONTENT_URI, new String[] { CounterCol.COUNT }, where, null, null);
                        if (cursor != null) {
                            // Existing row: a stored count of 5 with step 3 becomes 8, and
                            // uploaded is reset to 0.
                            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                                int count = cursor.getInt(0) + step;
                                ContentValues values = new ContentValues();
                                values.put(CounterCol.UPLOADED, 0);
                                values.put(CounterCol.COUNT, count);
                                values.put(CounterCol.CHANGEDATE, dateToString(new Date()));
                                context.getContentResolver().update(COUNTER_CONTENT_URI, values, where, null);
                           
                            } else {
                                // No row yet: the new row's count is the step itself, so a first
                                // call with step 1 stores 1.
                                ContentValues values = new ContentValues();
                                values.put(CounterCol.APP, applicationID);
                                values.put(CounterCol.APPKEY, applicationKey);
                                values.put(CounterCol.APPID, "");
                                values.put(CounterCol.KEY, tag);
                                values.put(CounterCol.COUNT, step);
                                values.put(CounterCol.UPLOADED, 0);
                                values.put(CounterCol.CHANGEDATE, dateToString(new Date()));
                                context.getContentResolver().insert(COUNTER_CONTENT_URI, values);
                            }
                            cursor.close();
                        }
                    } catch (Exception ne) {
                        // Any provider failure is printed and dropped; the caller is never told,
                        // because count has already returned.
                        ne.printStackTrace();
                    }
                }
            });
            
        }

    
        
        
        private static String dateToString(Date time) {
            // A fresh formatter per call means no SimpleDateFormat, which is not thread-safe, is
            // shared; it formats in the default time zone as a 24-hour year-month-day
            // hour:minute:second string.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
            return formatter.format(time);
        }
       
    }
