/*
 * Binder callback handed to the sound bar service; this onStateChanged only logs, so subclasses
 * can override it to react.
 */
package com.xiaomi.mitv.middleware.soundbar;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

public class SoundBarStateTracker extends ISoundBarStateTracker.Stub {
    final String TAG = "SoundBarStateTracker";

    public void onStateChanged(int operator, int result, Bundle mBundle) throws RemoteException {
        Log.d(TAG, "onStateChanged");
    }
}
