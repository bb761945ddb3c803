/*
 * Stand-in for the TV platform's system service "sound_bar_service" (a host, not rebuilt). It
 * keeps mode, flags, state, default volume and enable, and tells every registered tracker of
 * each change through onStateChanged.
 */
package com.xiaomi.mitv.middleware.impl;

import android.os.Bundle;
import android.os.RemoteException;

import com.xiaomi.mitv.middleware.soundbar.ISoundBarManager;
import com.xiaomi.mitv.middleware.soundbar.ISoundBarStateTracker;
import com.xiaomi.mitv.middleware.soundbar.SoundBarManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SoundBarServiceStandIn extends ISoundBarManager.Stub {
    private final List<ISoundBarStateTracker> mTrackers = new CopyOnWriteArrayList<ISoundBarStateTracker>();
    private final Map<String, String> mFlags = new HashMap<String, String>();
    private int mMode;
    private int mState = SoundBarManager.SOUNDBAR_DISCONNECTED;
    private int mDefaultVolume;

    private void tell(int operator, int result, Bundle extra) throws RemoteException {
        for (ISoundBarStateTracker t : mTrackers) {
            t.onStateChanged(operator, result, extra);
        }
    }

    @Override
    public void registerSoundBarTracker(ISoundBarStateTracker tracker) {
        if (!mTrackers.contains(tracker)) mTrackers.add(tracker);
    }

    @Override
    public void setMode(int mode) throws RemoteException {
        mMode = mode;
        tell(SoundBarManager.SET_MODE, mode, null);
    }

    @Override
    public int getMode() {
        return mMode;
    }

    @Override
    public void setFlag(String flag, String value) throws RemoteException {
        mFlags.put(flag, value);
        Bundle b = new Bundle();
        b.putString(flag, value);
        tell(SoundBarManager.SOUNDBAR_STATE_CHANGED, mState, b);
    }

    @Override
    public String getFlag(String flag) {
        return mFlags.get(flag);
    }

    @Override
    public int getState() {
        return mState;
    }

    @Override
    public void enableSoundBar(boolean enable) throws RemoteException {
        mState = enable ? SoundBarManager.SOUNDBAR_CONNECTED : SoundBarManager.SOUNDBAR_DISCONNECTED;
        tell(SoundBarManager.SOUNDBAR_STATE_CHANGED, mState, null);
    }

    @Override
    public void setDefaultVolume(int step) throws RemoteException {
        mDefaultVolume = step;
        tell(SoundBarManager.SET_DEFAULT_VOLUME, step, null);
    }

    @Override
    public int getDefaultVolume() {
        return mDefaultVolume;
    }
}
