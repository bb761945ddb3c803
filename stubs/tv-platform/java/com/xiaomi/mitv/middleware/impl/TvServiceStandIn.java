/*
 * Stand-in for the TV platform's system service "TvService" (a host, not rebuilt). It keeps the
 * screen saver settings and the delayed shutdown and sleep it was asked for.
 */
package com.xiaomi.mitv.middleware.impl;

import android.os.IBinder;

import com.xiaomi.mitv.middleware.ITvService;

public class TvServiceStandIn extends ITvService.Stub {
    public int screenSaverTimeout;
    public boolean screenSaverEnabled;
    public IBinder screenSaverToken;
    public long shutdownDelay = -1;
    public boolean shutdownConfirm;
    public long sleepDelay = -1;

    @Override
    public void setScreenSaverTimeout(int timeout) {
        screenSaverTimeout = timeout;
    }

    @Override
    public void setScreenSaverEnable(IBinder token, boolean enable) {
        screenSaverToken = token;
        screenSaverEnabled = enable;
    }

    @Override
    public void postSystemShutdownDelayed(long delayMillis, boolean confirm) {
        shutdownDelay = delayMillis;
        shutdownConfirm = confirm;
    }

    @Override
    public void postSystemSleepDelayed(long delayMillis) {
        sleepDelay = delayMillis;
    }
}
