package com.xiaomi.mitv.soundbar.api;

/** A client's tracker of the firmware update: progress, log lines and the soundbar link. */
interface ISoundBarStateTracker {
    void onProgress(int progress);
    void log(String message);
    void connected();
    void disConnected();
}
