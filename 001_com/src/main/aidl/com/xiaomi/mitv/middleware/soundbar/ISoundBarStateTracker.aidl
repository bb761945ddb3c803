package com.xiaomi.mitv.middleware.soundbar;

import android.os.Bundle;

/** Callback of the system service "sound_bar_service". */
interface ISoundBarStateTracker {
    void onStateChanged(int operator, int result, in Bundle mBundle);
}
