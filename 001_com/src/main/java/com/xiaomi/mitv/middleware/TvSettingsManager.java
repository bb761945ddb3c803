/*
 * Declares the picture and sound settings contract, with integer codes for scene, sound and
 * colour-temperature modes, picture attribute indices and SPDIF output states. Each setter returns
 * a success flag and each getter the current value, and setCommonCommand comes from the
 * CommonCommand parent.
 */
package com.xiaomi.mitv.middleware;

public interface TvSettingsManager extends CommonCommand{
    /**
     * Scene Mode Declaration
     */
	public final static int SCENE_MODE_MINI = 0x00;
	/**
	 * MINI and DEFAULT share 0, so valid scene codes run from MINI to MAX inclusive: DEFAULT 0,
	 * USER 1, MONITOR 2, MOVIE 3, GAME 4, PICTURE 5 and SPORTS 6, seven modes in all.
	 */
	public final static int SCENE_MODE_DEFAULT = 0x00;
	public final static int SCENE_MODE_USER = SCENE_MODE_DEFAULT + 0x01;
	public final static int SCENE_MODE_MONITOR = SCENE_MODE_USER + 1;
	public final static int SCENE_MODE_MOVIE = SCENE_MODE_MONITOR+ 1;
    public final static int SCENE_MODE_GAME = SCENE_MODE_MOVIE + 1;
    public final static int SCENE_MODE_PICTURE = SCENE_MODE_GAME+ 1;
    public final static int SCENE_MODE_SPORTS = SCENE_MODE_PICTURE + 1;
    /**
     * MAX aliases the last mode, so a mode added after SPORTS needs MAX moved with it, or range
     * checks against MAX will reject the new code.
     */
    public final static int SCENE_MODE_MAX = SCENE_MODE_SPORTS;
    
    
	/**
     * Sound Mode Declaration
     */
    public final static int SND_MODE_MINI    = 0x00;
    /**
     * Sound codes run from 0 to 2, with DEFAULT sharing 0 with MINI.
     */
    public final static int SND_MODE_DEFAULT = 0x00;
    public final static int SND_MODE_MOVIE   = 0x01; 
    public final static int SND_MODE_NEWS    = 0x02; 
    public final static int SND_MODE_MAX = SND_MODE_NEWS;
    
    /**
     * Color Temperature Declaration
     */
    public final static int COLOR_TEMP_MINI = 0x00;
    /**
     * COOL doubles as MINI, so the 0 to 2 range starts at the coolest setting.
     */
    public final static int COLOR_TEMP_COOL = 0x00;
    public final static int COLOR_TEMP_STANDARD = 0x01;
    public final static int COLOR_TEMP_WARM = 0x02;
    public final static int COLOR_TEMP_MAX = COLOR_TEMP_WARM;

    /**
     * Picture attribute indices run from 0 to 5, in the same order as the getter and setter pairs
     * below.
     */
    public final static int INDEX_HUE         = 0;
    public final static int INDEX_SATURATION  = 1;
    public final static int INDEX_INTENSITY   = 2;
    public final static int INDEX_CONTRAST    = 3;
    public final static int INDEX_SHARPNESS   = 4;
    public final static int INDEX_BACKLIGHT   = 5;
    
    /**
     * SPDIF output states 0 to 2, passed to setSPDIFState and returned by getSPDIFState.
     */
    public static final int SPDIF_OUTPUT_PCM = 0;
    public static final int SPDIF_OUTPUT_NONPCM = 1;
    public static final int SPDIF_OUTPUT_OFF = 2;

    public boolean setSceneMode(int mode);

    public int getSceneMode();

    public boolean setHue(int value);

    public int getHue();

    public boolean setSaturation(int value);

    public int getSaturation();

    public boolean setIntensity(int value);

    public int getIntensity();

    public boolean setContrast(int value);

    public int getContrast();

    public boolean setSharpness(int value);

    public int getSharpness();

    public boolean resetPicture();

    public boolean setBacklight(int value);

    public int getBacklight();

    public boolean setColorTemp(int mode);

    public int getColorTemp();

    public boolean setSoundMode(int mode);

    public int getSoundMode();

    public boolean resetSound();

    public boolean setSPDIFState(int state);

    public int getSPDIFState();

    public boolean setExternalAMPState(boolean on);

    public boolean getExternalAMPState();
}
