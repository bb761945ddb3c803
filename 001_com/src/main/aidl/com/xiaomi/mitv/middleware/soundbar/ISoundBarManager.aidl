package com.xiaomi.mitv.middleware.soundbar;

import com.xiaomi.mitv.middleware.soundbar.ISoundBarStateTracker;

/** The system service "sound_bar_service", as SoundBarManager calls it. */
interface ISoundBarManager {
    void registerSoundBarTracker(ISoundBarStateTracker tracker);
    void setMode(int mode);
    int getMode();
    void setFlag(String flag, String value);
    String getFlag(String flag);
    int getState();
    void enableSoundBar(boolean enable);
    void setDefaultVolume(int step);
    int getDefaultVolume();
}
