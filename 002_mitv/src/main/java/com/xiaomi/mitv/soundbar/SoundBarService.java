/*
 * Exposes the sound bar as a bound service: onBind hands each client an ISoundBarManager2 stub
 * whose methods call the shared IMiSoundDevice singleton and wrap the outcome in a Bundle. Each
 * helper puts the value under the key "result". When the device call throws, the client gets a
 * Bundle carrying only "error"=true. A few stub methods (setVolume, getCurrentSource, setSource,
 * getSourcePriority, setSourcePriority) return fixed answers without touching the device.
 * Started-service requests do nothing beyond returning START_NOT_STICKY.
 */
package com.xiaomi.mitv.soundbar;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.RemoteException;

import com.xiaomi.mitv.soundbar.api.ISoundBarManager2;

public class SoundBarService extends Service {

    public static final String ACTION_SOUNDBAR = "com.xiaomi.mitv.soundbar.ACTION_SOUNDBAR_SERVICE";
    final String TAG = "SoundBarService";
    static final ParcelUuid GAIA_UUID = ParcelUuid.fromString("00001107-D102-11E1-9B23-00025B00A5A5");

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, Android does not recreate the service after its process is killed
        // unless a new start intent arrives.
        return Service.START_NOT_STICKY ;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new stub is built on every bind, but all stubs share one device object because
        // getInstance caches it. Each stub method runs on a binder thread and blocks until the
        // device call returns or throws.
        return new ISoundBarManager2.Stub() {

            // Runs when the stub is constructed. The first bind therefore creates the native
            // singleton, which keeps only the application context, starts its own handler thread
            // and begins Bluetooth monitoring.
            IMiSoundDevice mImpl = SoundBarServiceNative.getInstance(SoundBarService.this);

            @Override
            public Bundle setVolume(int steps) throws RemoteException {
                // Answers false at once without sending anything to the device, even though the
                // native object has its own setVolume.
                return forBoolean(false);
            }

            @Override
            public Bundle requestModuleVersion() throws RemoteException {
                try {
                    return forString(mImpl.requestModuleVersion());
                } catch (Exception e) {
                    // Catching Exception turns every failure into an error Bundle, including the
                    // GaiaException raised when two connect attempts fail or a request times out
                    // or is rejected. No exception reaches the binder, so clients must test
                    // "error" before reading "result".
                    return error();
                }
            }

            @Override
            public Bundle getVolume() throws RemoteException {
                try {
                    return forInt(mImpl.getVolume());
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle changeVolume(int way) throws RemoteException {
                try {
                    // The int is narrowed to a byte on the native side, so only its low 8 bits
                    // reach the device; for example, 257 arrives as 1.
                    return forBoolean(mImpl.changeVolume(way));
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle getCurrentSource() throws RemoteException {
                // Always reports source 0 without querying the device.
                return forInt(0);
            }

            @Override
            public Bundle setSource(int typeSource) throws RemoteException {
                return forBoolean(false);
            }

            @Override
            public Bundle isSubWooferConnected(boolean ifNotConnectedForceConnect) throws RemoteException {
                try {
                    // The flag is handed to the native side, which issues the query directly
                    // without first running its connect-with-retry step.
                    return forBoolean(mImpl.isSubWooferConnected(ifNotConnectedForceConnect));
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle setSafetyMod(boolean safety) throws RemoteException {
                try {
                    return forBoolean(mImpl.setSafetyMod(safety));
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle getSafetyMode() throws RemoteException {
                try {
                    return forBoolean(mImpl.getSafetyMode());
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle getVolumeNoOfStep() throws RemoteException {
                try {
                    return forInt(mImpl.getVolumeNoOfStep());
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle getWooferVolume() throws RemoteException {
                try {
                    return forInt(mImpl.getWooferVolume());
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle setWooferVolume(byte woofervolumeway) throws RemoteException {
                try {
                    // The byte is sent unchanged as the single parameter of the set command.
                    return forBoolean(mImpl.setWooferVolume(woofervolumeway));
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle masterReset() throws RemoteException {
                try {
                    // The native side sends its reset command with parameter 1 and reports true
                    // only when the device answers with a success status.
                    return forBoolean(mImpl.masterReset());
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle getMuteToneVolume() throws RemoteException {
                try {
                    // The mute tone setting comes back as a boolean even though the name says
                    // volume, so forBoolean is used here.
                    return forBoolean(mImpl.getMuteToneVolume());
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle setMuteToneVolume(boolean mutemode) throws RemoteException {
                try {
                    return forBoolean(mImpl.setMuteToneVolume(mutemode));
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle getSourcePriority() throws RemoteException {
                // Always reports priority 0 without querying the device.
                return forInt(0);
            }

            @Override
            public Bundle setSourcePriority(byte primode) throws RemoteException {
                return forBoolean(false);
            }

            @Override
            public Bundle connectWoofer() throws RemoteException {

                try {
                    return forBoolean(mImpl.connectWoofer());
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle getEQControl() throws RemoteException {
                try {
                    return forInt(mImpl.getEQControl());
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle setEQControl(int style) throws RemoteException {
                try {
                    return forBoolean(mImpl.setEQControl(style));
                } catch (Exception e) {
                    return error();
                }
            }

            @Override
            public Bundle querySystemTraceInfo() throws RemoteException {
                try {
                    // The string can be null when the device reply has no parser. In that case
                    // forString stores a null under "result".
                    return forString(mImpl.querySystemTraceInfo());
                } catch (Exception e) {
                    return error();
                }
            }

        };
    }

    /**
     * Each helper builds a fresh Bundle holding one entry, "result". The value's type depends on
     * the helper, so a client must read it with getBoolean, getInt or getString to match the
     * method it called.
     */
    private Bundle forBoolean(boolean val) {
        Bundle ret = new Bundle();
        ret.putBoolean("result", val);
        return ret;
    }

    private Bundle forInt(int val) {
        Bundle ret = new Bundle();
        ret.putInt("result", val);
        return ret;
    }

    private Bundle forString(String val) {
        Bundle ret = new Bundle();
        ret.putString("result", val);
        return ret;
    }

    /**
     * Holds only error=true and no "result" key, so a client that reads "result" anyway gets
     * Bundle's default (false, 0 or null).
     */
    private Bundle error() {
        Bundle ret = new Bundle();
        ret.putBoolean("error", true);
        return ret;
    }


}
