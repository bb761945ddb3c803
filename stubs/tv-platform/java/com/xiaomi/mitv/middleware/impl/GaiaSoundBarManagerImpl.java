/*
 * Stand-in for the TV platform's GAIA soundbar service (a host and a device, not rebuilt): the
 * class that GaiaSoundBarManager.getInstance() loads by name. It keeps the soundbar's volume,
 * source and subwoofer state that it was told and answers through the GaiaCommandCallBack.
 */
package com.xiaomi.mitv.middleware.impl;

import android.content.Context;

import com.xiaomi.mitv.middleware.soundbar.GaiaSoundBarManager;

public class GaiaSoundBarManagerImpl extends GaiaSoundBarManager {
    private static int sVolume;
    private static int sSource = AUDIO_SOURCE_MASK_A2DP_PRI;
    private static final int AVAILABLE = AUDIO_SOURCE_MASK_A2DP_PRI | AUDIO_SOURCE_MASK_SPDIF | AUDIO_SOURCE_MASK_ANALOG;
    private static boolean sSubWoofer;

    private GaiaCommandCallBack mCallBack;
    private boolean mBound;

    /** What the soundbar's hardware reports about its subwoofer link. */
    public static void setSubWooferConnected(boolean connected) {
        sSubWoofer = connected;
    }

    @Override
    protected void init(Context mcon, GaiaCommandCallBack _ccb) {
        mCallBack = _ccb;
        mBound = true;
        mCallBack.deviceFound();
        mCallBack.connected();
    }

    @Override
    public void log(String msg) {
        mCallBack.log(msg);
    }

    private void checkBound() throws SoundBarServiceBindException {
        if (!mBound) throw new SoundBarServiceBindException("soundbar service is not bound");
    }

    @Override
    public void changeVolume(int changed) throws SoundBarServiceBindException {
        checkBound();
        sVolume = Math.max(0, sVolume + changed);
        mCallBack.onChangedVolume(true);
    }

    @Override
    public void setVolume(int volume) throws SoundBarServiceBindException {
        checkBound();
        sVolume = volume;
        mCallBack.onSetVolume(volume);
    }

    @Override
    public void getVolume() throws SoundBarServiceBindException {
        checkBound();
        mCallBack.onGetVolume(sVolume);
    }

    @Override
    public void getCurrentSource() throws SoundBarServiceBindException {
        checkBound();
        mCallBack.onGetCurrentSource(sSource);
    }

    @Override
    public void getAvailableSources() throws SoundBarServiceBindException {
        checkBound();
        mCallBack.onAvailableSource((byte) AVAILABLE);
    }

    @Override
    public void setSource(int source) throws SoundBarServiceBindException {
        checkBound();
        boolean ok = (source & AVAILABLE) == source && source != 0;
        if (ok) sSource = source;
        mCallBack.onSetSource(ok);
    }

    @Override
    public boolean isSubWooferConnected(boolean sync) throws SoundBarServiceBindException {
        checkBound();
        mCallBack.subWooferConnected(sSubWoofer);
        return sSubWoofer;
    }

    @Override
    public boolean isConnected(boolean sync) throws SoundBarServiceBindException {
        return mBound;
    }

    @Override
    public void releaseServiceBind() throws SoundBarServiceBindException {
        checkBound();
        mBound = false;
        mCallBack.disConnected();
    }
}
