/*
 * Forwards screen-saver settings and delayed shutdown or sleep requests to a TV service obtained
 * through TvUtils.checkService. Each public method first calls checkService, which fetches the
 * service only while none is cached, and then makes the remote call. A RemoteException is logged
 * and swallowed. If no service is available, the request is skipped without any error reaching the
 * caller.
 */
package com.xiaomi.mitv.middleware;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.mitv.middleware.util.TvUtils;

public class ScreenSaverManager {
    private static final String TAG = "ScreenSaverManager";

    private ITvService mTvService;
    /**
     * One Binder is shared by all instances in the process and passed with setScreenSaverEnable,
     * so the service receives the same token from every caller here.
     */
    private static final IBinder mToken = new Binder();

    public void setScreenSaverTimeout(int timeout) {
        checkService();
        if (mTvService != null) {
            try {
                mTvService.setScreenSaverTimeout(timeout);
            } catch (RemoteException e) {
                Log.e(TAG, "setScreenSaverTimeout ex " + e);
            }
        }
        // Logs even when the service is null, which shows in the log that the timeout was not
        // delivered.
        Log.d(TAG, "setScreenSaverTimeout " + timeout + " service=" + mTvService);
    }

    public void setScreenSaverEnable(boolean enable) {
        checkService();
        if (mTvService != null) {
            try {
                mTvService.setScreenSaverEnable(mToken, enable);
            } catch (RemoteException e) {
                Log.e(TAG, "setScreenSaverTimeout ex " + e);
            }
        }
    }
  
    public void postSystemShutdownDelayed(long delayMillis, boolean confirm) {
        checkService();
        if (mTvService != null) {
            try {
                mTvService.postSystemShutdownDelayed(delayMillis, confirm);
            } catch (RemoteException e) {
                Log.e(TAG, "postSystemShutdownDelayed ex " + e);
            }
        }
    }

    public void postSystemSleepDelayed(long delayMillis) {
        checkService();
        if (mTvService != null) {
            try {
                mTvService.postSystemSleepDelayed(delayMillis);
            } catch (RemoteException e) {
                Log.e(TAG, "postSystemSleepDelayed ex " + e);
            }
        }
    }

    /**
     * Keeps the first non-null service. A null result is retried on the next call, and once a
     * service is cached it is never fetched again.
     */
    private void checkService() {
        if (mTvService == null) {
            mTvService = TvUtils.checkService();
        }
    }
}
