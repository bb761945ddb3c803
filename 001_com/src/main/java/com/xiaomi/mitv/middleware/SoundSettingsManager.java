/*
 * Declares sound settings: on/off toggles with matching getters for auto EQ, virtual surround and
 * loudness; per-band levels; volume, with getMaxVolume giving the top level; and audio source
 * selection, plus the generic command from CommonCommand.
 */
package com.xiaomi.mitv.middleware;

public interface SoundSettingsManager extends CommonCommand {
    // Audio Sources
    public static final int SND_SOURCE_FM = 0;
    /**
     * Source codes used by getAvailableSources, getCurrentSource and setSource.
     */
    public static final int SND_SOURCE_ANALOG = 1;
    public static final int SND_SOURCE_SPDIF = 2;
    public static final int SND_SOURCE_USB = 3;
    public static final int SND_SOURCE_AG1 = 4;
    public static final int SND_SOURCE_AG2 = 5;

    /**
     * Band codes for the audio_band argument of getAudioLevel and setAudioLevel.
     */
    public static final int SND_AUDIO_BAND_HIGH = 0;
    public static final int SND_AUDIO_BAND_MIDDLE = 1;
    public static final int SND_AUDIO_BAND_LOW = 2;
    public static final int SND_AUDIO_BAND_SUPER_LOW = 3;
    public static final int SND_AUDIO_BAND_MIX = 4;    // Mix = high+middle+lower

    public void enableAutoEQ(boolean enable);
    public boolean getAutoEQ();

    public void enableVirtualSurroundSound(boolean enable);
    public boolean getVirtualSurroundSound();

    public void enableLoudnessControl(boolean enable);
    public boolean getLoudnessControl();

    public int getAudioLevel(int audio_band);
    public void setAudioLevel(int audio_band, int level);

    public int getMaxVolume();
    public int getVolume();
    public void setVolume(int level);

    public int[] getAvailableSources();
    public int getCurrentSource();
    public void setSource(int source);
}
