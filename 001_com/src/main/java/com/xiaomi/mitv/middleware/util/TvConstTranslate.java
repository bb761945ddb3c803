/*
 * Turns integer constants from the middleware manager classes into readable labels: input source,
 * scene mode, colour temperature, sound mode, aspect ratio, 3D mode, DTV route and SPDIF output.
 * Each static method compares its argument against the relevant constants in a fixed order and
 * returns the label of the first match. A value that matches nothing gets a fallback string, so no
 * method returns null. The class keeps no state.
 */
package com.xiaomi.mitv.middleware.util;

import com.xiaomi.mitv.middleware.DtvManager;
import com.xiaomi.mitv.middleware.InputSourceManager;
import com.xiaomi.mitv.middleware.Player;
import com.xiaomi.mitv.middleware.ThreeDimensionManager;
import com.xiaomi.mitv.middleware.TvSettingsManager;

public class TvConstTranslate {

    /**
     * Labels don't always copy the constant name: E_INPUT_SOURCE_HDMI maps to "SOURCE_HDMI1",
     * numbered like HDMI2 and HDMI3.
     */
    public static String getInputSourceName(int source) {
        if(source == InputSourceManager.E_INPUT_SOURCE_VGA)
            return "SOURCE_VGA";
        else if(source == InputSourceManager.E_INPUT_SOURCE_ATV)
            return "SOURCE_ATV"; 
        else if(source == InputSourceManager.E_INPUT_SOURCE_CVBS)
            return "SOURCE_CVBS";
        else if(source == InputSourceManager.E_INPUT_SOURCE_HDMI)
            return "SOURCE_HDMI1";
        else if(source == InputSourceManager.E_INPUT_SOURCE_HDMI2)            
            return "SOURCE_HDMI2";
        else if(source == InputSourceManager.E_INPUT_SOURCE_HDMI3)         
            return "SOURCE_HDMI3";
        else if(source == InputSourceManager.E_INPUT_SOURCE_DTV)
            return "SOURCE_DTV";
        else if(source == InputSourceManager.E_INPUT_SOURCE_STORAGE)
            return "SOURCE_STORAGE";
        else if(source == InputSourceManager.E_INPUT_SOURCE_KTV)
            return "SOURCE_KTV";
        // Any unmatched value, including negative or out-of-range ones, ends here instead of
        // raising an error.
        return "SOURCE_UNSUPPORT";
    }

    /**
     * If two of these constants ever shared a value, the earlier branch would win; for example,
     * DEFAULT is tested before USER.
     */
    public static String getSceneModeName(int scene) {
        if(scene == TvSettingsManager.SCENE_MODE_DEFAULT)
            return "default"; 
        else if(scene == TvSettingsManager.SCENE_MODE_USER)
            return "user";
        else if(scene == TvSettingsManager.SCENE_MODE_MONITOR)
            return "monitor";
        else if(scene == TvSettingsManager.SCENE_MODE_MOVIE)
            return "movie";
        else if(scene == TvSettingsManager.SCENE_MODE_SPORTS)            
            return "sports";
        else if(scene == TvSettingsManager.SCENE_MODE_PICTURE)         
            return "picture";
        else if(scene == TvSettingsManager.SCENE_MODE_GAME)         
            return "game";
        return "unknown";
    }

    /**
     * Only cool, standard and warm are recognised; every other value reports "unknown".
     */
    public static String getColorTempName(int mode) {
        if(mode == TvSettingsManager.COLOR_TEMP_COOL)
            return "cool"; 
        else if(mode == TvSettingsManager.COLOR_TEMP_STANDARD)
            return "standard";
        else if(mode == TvSettingsManager.COLOR_TEMP_WARM)
            return "warm";
        return "unknown";
    }

    /**
     * SND_MODE_DEFAULT is labelled "normal" rather than "default", unlike the scene-mode mapping
     * above.
     */
    public static String getSoundModeName(int mode) {
        if(mode == TvSettingsManager.SND_MODE_DEFAULT)
            return "normal"; 
        else if(mode == TvSettingsManager.SND_MODE_MOVIE)
            return "movie";
        else if(mode == TvSettingsManager.SND_MODE_NEWS)
            return "news";
        return "unknown";
    }

    /**
     * Labels describe the scaling behaviour rather than the constant: SCREEN_SCRETCH gives
     * "scretch to 16:9", and SCREEN_AUTO_SCALE gives "vendor smart scretch".
     */
    public static String getAspectRadioName(int mode) {
        if(mode == Player.SCREEN_SCRETCH)
            return "scretch to 16:9"; 
        else if(mode == Player.SCREEN_AUTO_SCRETCH)
            return "appropriate scretch";
        else if(mode == Player.SCREEN_KEEP_RATIO)
            return "keep ratio";
        else if(mode == Player.SCREEN_ENLARGEMENT)
            return "simple enlargement";
        else if(mode == Player.SCREEN_OVERSCAN_ENLARGEMENT)            
            return "overscan enlargement";
        else if(mode == Player.SCREEN_AUTO_SCALE)         
            return "vendor smart scretch";
        return "unknown";
    }
    
    /**
     * E_3D_OFF is labelled "close 3d"; the auto mode and the three frame layouts follow it.
     */
    public static String get3DName(int mode) {
        if(mode == ThreeDimensionManager.E_3D_OFF)
            return "close 3d"; 
        else if(mode == ThreeDimensionManager.E_3D_AUTO)
            return "auto detect 3d";
        else if(mode == ThreeDimensionManager.E_3D_SIDE_BY_SIDE)
            return "side by side";
        else if(mode == ThreeDimensionManager.E_3D_TOP_AND_BOTTOM)
            return "top and bottom";
        else if(mode == ThreeDimensionManager.E_3D_FRAMEPACKING)
            return "frame packing";
        return "unknown";
    }
    
    /**
     * Only the DTMB, DVBC and DVBT routes are named; any other route reports "unknown".
     */
    public static String getDtvRouteName(int route) {
        if(route == DtvManager.E_ROUTE_DTMB)
            return "DTMB"; 
        else if(route == DtvManager.E_ROUTE_DVBC)
            return "DVBC";
        else if(route == DtvManager.E_ROUTE_DVBT)
            return "DVBT";
        return "unknown";
    }

    /**
     * Distinguishes SPDIF switched on with PCM output, switched on with non-PCM output, and
     * switched off.
     */
    public static String getSPDIFOutName(int state) {
        if(state == TvSettingsManager.SPDIF_OUTPUT_PCM)
            return "on and output pcm"; 
        else if(state == TvSettingsManager.SPDIF_OUTPUT_NONPCM)
            return "on and output non pcm";
        else if(state == TvSettingsManager.SPDIF_OUTPUT_OFF)
            return "off";
        return "unknown";
    }

}
