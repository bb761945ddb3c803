/*
 * Builds an iDataCenterManager when the service is created and stops it when the service is
 * destroyed. Only intents carrying DATA_COLLECTION_ACTION start a collection, and a null intent is
 * ignored. START_STICKY asks the system to restart the service after it is killed. Binding returns
 * null, so the service cannot be bound.
 */
package com.xiaomi.mitv.idata.server;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs the iData centre: starts its manager, hands it the collection alarm, stops it at the end.
 */
public class iDataCenterService extends Service {
    private iDataCenterManager mManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mManager = new iDataCenterManager();
        mManager.onStart(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && iDataCenterManager.DATA_COLLECTION_ACTION.equals(intent.getAction())) {
            mManager.alarmDataCollectComing(false);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mManager.onStop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
