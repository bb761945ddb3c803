package com.xiaomi.mitv.idata.client.am;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;

import com.xiaomi.mitv.idata.client.base.iDataAgent;
import com.xiaomi.mitv.idata.util.DeviceHelper;
import com.xiaomi.mitv.idata.util.iDataCenterORM;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the launcher-visible apps whose source directory is not under /system.
 */
public class iDataAgentPM extends iDataAgent {

    private static iDataAgent _instance = null;
    private String TAG = "iDataAgentPM";

    /**
     * Built by the factory on the first call. Later calls return that same instance whatever
     * context they pass.
     */
    public static iDataAgent createInstance(Context context) {
        if (_instance == null) {
            _instance = iDataAgentFactoryImpl.instance().createDataAgent(context);
        }
        return _instance;
    }

    /**
     * Keeps the application context so the agent does not hold on to an Activity.
     */
    public iDataAgentPM(Context context) {
        mContext = context.getApplicationContext();
    }


    @Override
    public void onDataCollect(StringBuilder data) {
        Log.d(TAG, "application manager data collect action coming");
        JSONObject jo = new JSONObject();
        try {
            jo.put("application", "com.xiaomi.mitv.packagestatus");
            jo.put("device", Build.DEVICE);
            jo.put("generate_date_time", DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString());
            jo.put(ClientID, getClientAppID());

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = mContext.getPackageManager();
            List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
            for (ResolveInfo item : apps) {
                String name = item.activityInfo.applicationInfo.packageName;
                if (isInXiaomiNativeApplicationList(item)) continue;
                String appName = null;
                if (item.loadLabel(pm) != null) {
                    appName = item.loadLabel(pm).toString();
                }
                // Falls back to the activity class name when no label is available.
                if (appName == null) {
                    appName = item.activityInfo.name;
                }
                try {
                    // The package name becomes the key, with dots replaced by underscores, e.g.
                    // "com.example.app" becomes "com_example_app".
                    jo.put(name.replace(".", "_"), appName);
                } catch (Exception ne) {
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        iDataCenterORM.getInstance(mContext).sendDataBack("com.xiaomi.mitv.packagestatus", AppData.appKey, "installed_applications", jo.toString());
    }

    static String[] packages = {"com.android.systemui",
            "com.duokan.cloudalbum",
            "com.xiaomi.mimusic",
            "com.xiaomi.mitv.download",
            "com.xiaomi.mitv.handbook",
            "com.xiaomi.mitv.settings",
            "com.xiaomi.mitv.mediaexplorer",
            "com.xiaomi.mitv.wfd"
    };

    /**
     * Any app whose sourceDir starts with "/system" counts as native. If sourceDir cannot be read,
     * the result is false and the app is reported.
     */
    private boolean isInXiaomiNativeApplicationList(ResolveInfo info) {
        /** we assume that all xiaomi native application should be installed in the
         folder "/system/".
         */
        try {
            String folder = info.activityInfo.applicationInfo.sourceDir;
            if (folder.startsWith("/system")) return true;
        } catch (Exception ne) {
            return false;
        }
        return false;
    }


    @Override
    public void onConfiguration(ContentValues jsonData) {
        Log.d(TAG, "onConfiguration =" + jsonData);
    }

    @Override
    public void onDiagnosis() {
        Log.d(TAG, "TODO: need impl diagnosis");
    }

    @Override
    public String getClientAppID() {
        // The stored ethernet MAC is preferred. A missing or empty value falls back to the device
        // ID.
        String addressName = iDataCenterORM.getStringValue(mContext, "eth_macaddr", "");
        if (addressName != null && addressName.length() > 0) return addressName;
        return DeviceHelper.getDeviceID(mContext);
    }
}
