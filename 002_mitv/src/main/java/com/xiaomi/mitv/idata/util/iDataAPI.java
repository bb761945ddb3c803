/*
 * Static client for a content provider that holds configuration settings, reported data rows and
 * feedback. getSettings and setSettings read and write settings, keying each row by setting name,
 * application and sub-application. The system variants fill in the fixed system application id and
 * the current AppKey. reportSend hands data to a background thread, started on first use, that
 * keeps one JSON data row per application. sendFeedback delegates to the iDataCenterORM singleton,
 * and quote escapes the identifiers embedded in selection strings.
 */
package com.xiaomi.mitv.idata.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.Date;

import org.json.JSONObject;

public class iDataAPI {
    
    public static final String AUTHORITY = "com.xiaomi.mitv.idata.center";
    public static final Uri SETTINGS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/settings");
    public static final Uri DATA_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/data");
    //feedback信息写入FeedBack数据库 
    public static final Uri FEEDBACK_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feedback");
    //diagnosis信息写入Diagnosis数据库 
    public static final Uri DIAGNOSIS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/diagnosis");
    //Dropbox 
    public static final Uri DROPBOX_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/dropbox");
    //Configuration
    public static final Uri CONFIGURATION_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/configuration");
    //Counter
    public static final Uri COUNTER_CONTENT_URI = Counter.COUNTER_CONTENT_URI;
    
    /**
     * Default application id, used through AppID by the system settings methods.
     */
    public static final String systemAppID = "com.starfish.mitv.system.framework";
    
    /**
     * Public and mutable; getSystemSettings and setSystemSettings pass whatever value it holds at
     * call time.
     */
    public static String AppKey = "YOUR_APP_KEY";
    
    private static String AppID = systemAppID;
    
    
    private static boolean isEmpty(String str) {
        // Null and zero-length strings both count as empty; whitespace-only strings do not.
        return str == null || str.length() == 0;
    }

    private static String quote(String str) {
        // String.valueOf turns null into the text null before escaping, and sqlEscapeString wraps
        // the value in single quotes and doubles inner ones, so O'Neil becomes 'O''Neil'.
        return DatabaseUtils.sqlEscapeString(String.valueOf(str));
    }

    /***
     * 获取系统配置文件,tag不能为空，获取不到返回为空     
     * @param context
     * @param subApp
     * @param tag
     * @return
     */
    public synchronized static String getSystemSettings(Context context, String subApp, String tag) {
        // subApp fills the sub_app column while application is the system id, so system settings
        // for different sub-apps live in separate rows.
        return getSettings(context,AppID,AppKey, subApp, tag);
    }
    
    /***
     * 根据application获取配置文件配置,tag不能为空，获取不到返回为空
     */
    public synchronized static String getApplicationSettings(Context context,String application, String applicationKey, String tag) {
        // The application also serves as its own sub_app, so these rows stay apart from any system
        // setting with the same tag.
        return getSettings(context, application, applicationKey, application, tag);
    }
    
    /***
     * 获取系统配置文件和application配置文件,tag不能为空，获取不到返回为空
     * @param context
     * @param application
     * @param applicationKey
     * @param sub_app
     * @param tag
     * @return
     */
    private synchronized static String getSettings(Context context,String application, String applicationKey, String sub_app, String tag) {
        // Only application and tag are required; an empty sub_app is still queried.
        if (isEmpty(application) || isEmpty(tag)) {
            return "";
        }
        
        String where = " name =" + quote(tag) + " and application =" + quote(application) + "  and sub_app = " + quote(sub_app);
                
        Cursor c = context.getContentResolver().query(CONFIGURATION_CONTENT_URI, iDataCenterORM.configProject, where,
                new String[] {application, applicationKey, sub_app, tag}, null);
        // Only the first matching row is read; a null cursor, no match or empty inputs all yield
        // an empty string.
        if (c != null && c.moveToFirst()) {
            String value = c.getString(c.getColumnIndex("value"));
            
            try {
                c.close();
            } catch (Exception ne) {
                
            }
            
            return value;
        } else {
            if (c != null) {
                c.close();
            }
            return "";
        }
    }
    
    /***
     * Application设置系统参数,tag不能为空
     */
    public static boolean setSystemSettings(Context context, String namespace, String tag, String value) {
        // namespace is stored as sub_app, matching the subApp argument of getSystemSettings.
        return setSettings(context,AppID, AppKey, namespace, tag, value);
    }
    
    /***
     * Application设置Application参数 tag不能为空
     */
    public static boolean setApplicationSettings(Context context, String application, String applicationKey, String tag, String value) {
        return setSettings(context,application, applicationKey, application, tag, value);
    }
    /**
     * Application设置application和namespace参数 tag不能为空
     * @param context
     * @param application
     * @param applicationKey
     * @param subApp
     * @param tag
     * @param value
     * @return
     */
    private static boolean setSettings(Context context, String application, String applicationKey, String subApp, String tag, String value) {
        // Returns false without touching the provider when application or tag is empty.
        if (isEmpty(application) || isEmpty(tag)) {
            return false;
        }
        String where = " name =" + quote(tag) + " and application =" + quote(application) + " and sub_app = " + quote(subApp);
        ContentValues values = new ContentValues();
        values.put("application", application);
        values.put("name", tag);
        values.put("value", value);
        // uploaded is reset to 0 on every write, and app_id repeats the application value.
        values.put("uploaded", "0");
        values.put("app_id", application);
        values.put("sub_app", subApp);
        values.put("app_key", applicationKey);
        values.put("date_time", Utils.dateToString(new Date()));
        
        // Only an update is issued, so a setting with no row yet for this name, application and
        // sub_app is not created and the result is false; true means at least one row changed.
        int count = context.getContentResolver().update(CONFIGURATION_CONTENT_URI, values, where,
                new String[] {application, tag, value});
        return count > 0;
    }
    
   
    /**
     * 获取Application上报信息相关字段
     *
     */
    class DataCol {
        
        /**
         * Column names of the data table written by reportSend.
         */
        public static final String ID = "_id";
        public static final String App = "app";
        public static final String AppName = "appname";
        public static final String AppKey = "appkey";
        public static final String KEY = "key";
        public static final String Data = "data";
        public static final String Uploaded = "uploaded";
        public static final String ChangeDate = "date_time";
        
    }
    
    /**
     * Separate from Counter's thread, although created with the same name; started on the first
     * reportSend call and reused afterwards.
     */
    private static HandlerThread ht = null;
    private static Handler backHandler = null;
    
    /**
     * 
     * @param value 主要内容 :{"key1","key2","key3"}
     */
    public synchronized static void reportSend(final Context context, final String applicationID, final String applicationKey,final String tag,final String value) {
        if (ht == null) {
            ht = new HandlerThread("iDataAPI_Thread");
            ht.start();
            backHandler = new Handler(ht.getLooper());
        }
        backHandler.post(new Runnable() {            
            @Override
            public void run() {
                try {
                    ContentValues iValues = new ContentValues();
                    iValues.put(DataCol.App, applicationID);
                    iValues.put(DataCol.AppKey, applicationKey);
                    iValues.put(DataCol.AppName, "");
                    iValues.put(DataCol.KEY, tag);
                    iValues.put(DataCol.Uploaded, "0");
                    try {
                        // A value that parses as a JSON object is stored re-serialized; anything
                        // else, such as the text abc with tag play, is wrapped as {"play":"abc"}.
                        JSONObject jo = new JSONObject(value);
                        iValues.put(DataCol.Data, jo.toString());
                    } catch (Exception ne) {
                        JSONObject jo = new JSONObject();
                        jo.put(tag, value);
                        iValues.put(DataCol.Data, jo.toString());
                    }
                    
                    iValues.put(DataCol.ChangeDate, Utils.dateToString(new Date()));
                    // The lookup uses the application only, so each application keeps a single
                    // data row that every report overwrites whatever its tag.
                    String where = DataCol.App + "=" + quote(applicationID);
                    Cursor cursor = context.getContentResolver().query(DATA_CONTENT_URI, new String[] { DataCol.ID }, where, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst() && cursor.getCount() > 0) {
                            context.getContentResolver().update(DATA_CONTENT_URI, iValues, where, null);
                        } else {
                            context.getContentResolver().insert(DATA_CONTENT_URI, iValues);
                        }
                        cursor.close();
                    }
                    
                } catch (Exception ne) {
                    // Provider and JSON errors are printed and dropped on the background thread;
                    // the caller gets no result.
                    ne.printStackTrace();
                }
                
            }
            
        });
    }
    
    
    /**
     * Application使用需要判读该返回值
     * @param context
     * @param application
     * @param applicationKey
     * @param tag
     * @param subject
     * @param msg
     * @param phone
     * @param email
     * @param extend_data
     * @return Return a boolean object. True means success and false means failure.
     */
    public static boolean sendFeedback(Context context, String application, String applicationKey, String tag, String subject, String msg, String phone, String email, String extend_data){
       // The result is whatever the iDataCenterORM singleton returns for this feedback.
       return iDataCenterORM.getInstance(context).sendFeedback(application, applicationKey, tag, subject, msg, phone, email, extend_data);
    }
}
