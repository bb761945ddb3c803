package com.xiaomi.mitv.middleware;

import android.os.Parcel;

/**
 * get the configuartion item of tv application framework
 * 
 */
public interface TvConfigManager {
    /**
     * Pair of bounds returned by getSourceFreqRange. The default implementation returns null
     * rather than an instance, so callers must check for null before reading either field.
     */
    class FreqRange {
        public int lowFreq;
        public int highFreq;
    }

    /**
     * Key and Parcel payload, the same shape TvPlayer.setParameter(int, Parcel) accepts. The
     * default getPlayerParameters returns null, not an empty array.
     */
    class PlayerParameterPair {
        public int key;
        public Parcel value;
    }

    /*
     * get the hardware platform : MSTAR or QUALCOMM
     */
    public abstract int getHardwarePlatform();

    /*
     * get production generation: MiTv1 or MiTv2
     */
    public abstract int getProductGeneration();

    /*
     * get the all supported input source
     */
    public abstract int[] queryAllSourceList();

    /*
     * get the hdmi port by source
     */
    public abstract int getHdmiPort(int hdmiSource);

    /*
     * get all supported scene mode by source
     */
    public abstract int[] queryAllSceneMode(int source);

    /*
     * get all supported color temperature mode
     */
    public abstract int[] queryAllColorTempMode();

    /*
     * get all supported sound mode
     */
    public abstract int[] queryAllSoundMode();

    /*
     * get picture attrs range
     */
    public abstract float queryPictureAttrRange(int index);

    /*
     * get all supported aspect ratio mode by source
     */
    public abstract int[] queryAllAspectRatio(int source);

    /*
     * query all 3D modes
     */
    public abstract int[] queryAll3DMode();

    /*
     * query if CEC ARC is supported
     */
    public abstract boolean querySupportCecArc();

    /*
     * get player data source config
     */
    public abstract String getPlayerDataSourceConfig(int channel, String... item);

    /*
     * get player extra parameters
     */
    public abstract PlayerParameterPair[] getPlayerParameters(int channel);

    /*
     * get source input frequency range
     */
    public abstract FreqRange getSourceFreqRange(int source);
}
