package com.xiaomi.mitv.soundbar.api;

import com.xiaomi.mitv.soundbar.api.ISoundBarStateTracker;

/** UpdateService's binder. */
interface IDFUUpdate {
    void registerStateTracker(ISoundBarStateTracker stateTrack);
    void requestDFUUpdate(String filepath, String version, boolean showLog);
    void unRegisterStateTracker();
}
