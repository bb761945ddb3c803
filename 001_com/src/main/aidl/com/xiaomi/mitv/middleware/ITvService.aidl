package com.xiaomi.mitv.middleware;

/** The TV platform's system service "TvService", as ScreenSaverManager calls it. */
interface ITvService {
    void setScreenSaverTimeout(int timeout);
    void setScreenSaverEnable(IBinder token, boolean enable);
    void postSystemShutdownDelayed(long delayMillis, boolean confirm);
    void postSystemSleepDelayed(long delayMillis);
}
