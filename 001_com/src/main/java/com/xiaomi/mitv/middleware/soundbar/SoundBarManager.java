/*
 * Client for the binder service registered as "sound_bar_service", forwarding mode, flag, state,
 * enable and default-volume requests through the ISoundBarManager interface. getInstance looks the
 * binder up and lazily builds one shared instance under a lock. If the service is not registered,
 * it returns null and a later call looks again. The two-argument getInstance also hands a
 * SoundBarStateTracker to the service. Each forwarding method catches RemoteException and logs it,
 * and the getters then return -1 or null.
 */
package com.xiaomi.mitv.middleware.soundbar;

import android.content.Context;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

public class SoundBarManager {
    /**
     * ServiceManager name that getInstance looks up; the service has to be registered under
     * exactly this string for a manager to be created.
     */
    public static final String Context_SOUNDBAR_SERVICE = "sound_bar_service";
    private static final String TAG = "SoundBarManager";

    public static final int SOUNDBAR_CONNECTED     = 0;
    public static final int SOUNDBAR_DISCONNECTED  = 1;
    public static final int SOUNDBAR_STATE_CHANGED = 3;
    public static final int SOUNDBAR_ERROR         = 4;

    public static final String ACTION_SOUNDBAR_STATE_CHANGED = "com.xiaomi.mitv.middleware.soundbar_STATE_CHANGED";
    public static final String EXTRA_DEVICE  = "soundbar_device";
    public static final String EXTRA_MESSAGE = "soundbar_message";
    public static final String EXTRA_STATE   = "soundbar_state";

    public static final int SET_MODE            = 0;
    public static final int GET_MODE            = 1;
    public static final int SET_DEFAULT_VOLUME  = 2;
    public static final int GET_DEFAULT_VOLUME  = 3;
    public static final int SET_VOLUME          = 4;
    public static final int GET_VOKUME          = 5;

    /**
     * Proxy set once by the constructor from the binder that getInstance found; every call below
     * goes through it.
     */
    ISoundBarManager mService = null;

    private static SoundBarManager _instance;

    private SoundBarManager(ISoundBarManager service) {
        this.mService = service;
    }

    /**
     * Static lock guarding the lazy creation of _instance across threads.
     */
    private static Object mLock = new Object();
    /**
     * Passes the tracker binder to the service so it can deliver onStateChanged callbacks; a
     * remote failure or a missing service is only logged, so the caller gets no signal either way.
     */
    public void regisrerStateTracker(SoundBarStateTracker tracker) {
    	if (mService != null) {
    		try{
    			mService.registerSoundBarTracker(tracker);
    		}catch(RemoteException ex) {
    			ex.printStackTrace();
    			Log.e(TAG, "Fail to register sound bar tracker");
    		}
    	} else {
    		Log.e(TAG, "no ISoundBarManager exist, why");
    	}
    }

    /**
     * Returns null without registering anything when the service is absent; each successful call
     * hands the tracker to the service again.
     */
    public static SoundBarManager getInstance(Context con, SoundBarStateTracker tracker) throws RemoteException {
        SoundBarManager manager = getInstance(con);
        if (manager != null) {
        	manager.regisrerStateTracker(tracker);
        }
        return manager;
    }

    public static SoundBarManager getInstance(Context con) {
        synchronized (mLock){
        // The null check sits inside the lock so two threads can't both build an instance; a
        // failed lookup leaves _instance null, so nothing is cached and the next call retries.
        if (_instance == null) {
            IBinder b = ServiceManager.getService(Context_SOUNDBAR_SERVICE);
            if (b == null) {
                Log.e(TAG, "please check why can't get sound_bar_service");
                return null;
            }

            // asInterface wraps the raw binder in the generated ISoundBarManager proxy, or returns
            // the local object when the service runs in this process.
            _instance = new SoundBarManager(ISoundBarManager.Stub.asInterface(b));
        }
        }

        return _instance;
    }

    public void setSoundBarMode(int nMode) {
        try {
            mService.setMode(nMode);
            Log.e(TAG, "Can call setMode return");
        }catch(RemoteException ex) {
            Log.e(TAG, "Can call setMode fail");
        }
    }

    public void getSoundBarMode() {
        try {
            mService.getMode();
            Log.e(TAG, "Can call getMode return");
        }catch(RemoteException ex) {
            Log.e(TAG, "Can call getMode fail");
        }
    }

    public void setFlag(String flag, String value) {
        try {
            mService.setFlag(flag, value);
            Log.e(TAG, "Can call setFlag return");
        }catch(RemoteException ex) {
            Log.e(TAG, "Can call setMode fail");
        }
    }

    /**
     * A null result can mean either a failed remote call or a null value reported by the service.
     */
    public String getFlag(String flag) {
        try {
            String value = mService.getFlag(flag);
            Log.e(TAG, "Can call getFlag return=" + value);

            return value;
        }catch(RemoteException ex) {
            Log.e(TAG, "Can call setMode fail");

            return null;
        }
    }

    /**
     * The -1 returned on failure lies outside the SOUNDBAR_ codes 0, 1, 3 and 4 defined above.
     */
    public int getState() {
        try {
            int state = mService.getState();
            Log.e(TAG, "Can call getState return=" + state);

            return state;
        }catch(RemoteException ex) {
            Log.e(TAG, "Can call getState fail");

            return -1;
        }
    }

    public void enableSoundBar(boolean enable) {
        try {
            mService.enableSoundBar(enable);
            Log.e(TAG, "Can call enableSoundBar " + enable);
        }catch(RemoteException ex) {
            Log.e(TAG, "Can call enableSoundBar fail");
        }
    }

    /**
     * The step goes to the service without any range check here.
     */
    public void setDefaultVolume(int step) {
        try {
            mService.setDefaultVolume(step);
            Log.e(TAG, "Can call setDefaultVolume step=" + step);
        }catch(RemoteException ex) {
            Log.e(TAG, "Can call setDefaultVolume fail");
        }
    }

    public int getDefaultVolume() {
        try {
            int volume = mService.getDefaultVolume();
            Log.e(TAG, "Can call getDefaultVolume return=" + volume);

            return volume;
        }catch(RemoteException ex) {
            Log.e(TAG, "Can call getDefaultVolume fail");

            return -1;
        }
    }
}
