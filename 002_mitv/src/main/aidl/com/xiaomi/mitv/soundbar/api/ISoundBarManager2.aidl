package com.xiaomi.mitv.soundbar.api;

import android.os.Bundle;

/** SoundBarService's binder: each call answers with a Bundle ("result", or "error" = true). */
interface ISoundBarManager2 {
    Bundle setVolume(int steps);
    Bundle requestModuleVersion();
    Bundle getVolume();
    Bundle changeVolume(int way);
    Bundle getCurrentSource();
    Bundle setSource(int typeSource);
    Bundle isSubWooferConnected(boolean ifNotConnectedForceConnect);
    Bundle setSafetyMod(boolean safety);
    Bundle getSafetyMode();
    Bundle getVolumeNoOfStep();
    Bundle getWooferVolume();
    Bundle setWooferVolume(byte woofervolumeway);
    Bundle masterReset();
    Bundle getMuteToneVolume();
    Bundle setMuteToneVolume(boolean mutemode);
    Bundle getSourcePriority();
    Bundle setSourcePriority(byte primode);
    Bundle connectWoofer();
    Bundle getEQControl();
    Bundle setEQControl(int style);
    Bundle querySystemTraceInfo();
}
