/*
 * Adapts SoundBarServiceNative to UpdateService. The constructor registers the bridge with the
 * native object, and link events are passed straight on to the service. requestVersion closes a
 * firmware update by reading the module version and posting the outcome to the service's
 * dfuHandler.
 */
package com.xiaomi.mitv.soundbar;

import com.xiaomi.mitv.soundbar.gaia.GaiaException;
import com.xiaomi.mitv.soundbar.gaia.GaiaHelper;
import com.xiaomi.mitv.soundbar.provider.SoundBarORM;
import com.xiaomi.mitv.utils.Log;

/**
 * Joins UpdateService to the soundbar link: link events go to it as a SoundBarStateTracker, and
 * after an upgrade the new module version is fetched, recorded and ends the update.
 */
class LegacyBridge {
    private static final String TAG = "LegacyBridge";

    private final UpdateService mService;
    private final SoundBarServiceNative mNative;

    LegacyBridge(UpdateService service, SoundBarServiceNative mibar) {
        mService = service;
        mNative = mibar;
        // Registers this bridge with the native object, which is how link events reach the
        // service.
        mibar.setLegacyBridge(this);
    }

    void deviceFound(boolean found) {
        mService.deviceFound(found);
    }

    void connected() {
        mService.connected();
    }

    void disConnected() {
        mService.disConnected();
    }

    /** Ends the update with true when the soundbar told its version, false when it did not. */
    void requestVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String version = null;
                try {
                    // Runs on its own named thread, so requestVersion returns at once; a
                    // GaiaException is logged and leaves version null, while other exceptions are
                    // not caught.
                    version = mNative.requestModuleVersion();
                } catch (GaiaException e) {
                    Log.logE(TAG, "fail to fetch the module version", e);
                }
                if (version != null) {
                    SoundBarORM.addSetting(mService, SoundBarORM.dfuCurrentVersion, version);
                    SoundBarORM.addSetting(mService, SoundBarORM.dfuCurrentVersionCode,
                            String.valueOf(GaiaHelper.verCode(version)));
                    mService.log("soundbar version after update: " + version);
                }
                // The message's obj is true only when a version was read, and both settings are
                // written before the finish is signalled.
                mService.dfuHandler.obtainMessage(DfuUpdate.DFU_UPDATE_FINISHED, version != null).sendToTarget();
            }
        }, "LegacyBridgeVersion").start();
    }
}
