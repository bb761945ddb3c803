package com.xiaomi.mitv.middleware.util;

/**
 * Maps integer codes to readable names. Each method falls back to a default string for codes it
 * does not list, so it never returns null.
 */
public class TvConstTranslate {

    /**
     * Source codes are sparse. For example, 23 returns SOURCE_HDMI1 but 26 falls through to
     * SOURCE_UNSUPPORT.
     */
    public static String getInputSourceName(int source) {
        if(source == 0)
            return "SOURCE_VGA";
        else if(source == 1)
            return "SOURCE_ATV"; 
        else if(source == 2)
            return "SOURCE_CVBS";
        else if(source == 23)
            return "SOURCE_HDMI1";
        else if(source == 24)            
            return "SOURCE_HDMI2";
        else if(source == 25)         
            return "SOURCE_HDMI3";
        else if(source == 28)
            return "SOURCE_DTV";
        else if(source == 34)
            return "SOURCE_STORAGE";
        else if(source == 35)
            return "SOURCE_KTV";
        return "SOURCE_UNSUPPORT";
    }

    /**
     * The checks run out of numeric order, with 6 before 5 and 4. Each value is tested once, so
     * the order does not change the result, and 0 through 6 are all covered.
     */
    public static String getSceneModeName(int scene) {
        if(scene == 0)
            return "default"; 
        else if(scene == 1)
            return "user";
        else if(scene == 2)
            return "monitor";
        else if(scene == 3)
            return "movie";
        else if(scene == 6)            
            return "sports";
        else if(scene == 5)         
            return "picture";
        else if(scene == 4)         
            return "game";
        return "unknown";
    }

    public static String getColorTempName(int mode) {
        if(mode == 0)
            return "cool"; 
        else if(mode == 1)
            return "standard";
        else if(mode == 2)
            return "warm";
        return "unknown";
    }

    public static String getSoundModeName(int mode) {
        if(mode == 0)
            return "normal"; 
        else if(mode == 1)
            return "movie";
        else if(mode == 2)
            return "news";
        return "unknown";
    }

    /**
     * No case exists for 0, so 0 returns "unknown".
     */
    public static String getAspectRadioName(int mode) {
        if(mode == 2)
            return "scretch to 16:9"; 
        else if(mode == 4)
            return "appropriate scretch";
        else if(mode == 1)
            return "keep ratio";
        else if(mode == 5)
            return "simple enlargement";
        else if(mode == 6)            
            return "overscan enlargement";
        else if(mode == 3)         
            return "vendor smart scretch";
        return "unknown";
    }
    
    public static String get3DName(int mode) {
        if(mode == 0)
            return "close 3d"; 
        else if(mode == 1)
            return "auto detect 3d";
        else if(mode == 2)
            return "side by side";
        else if(mode == 3)
            return "top and bottom";
        else if(mode == 4)
            return "frame packing";
        return "unknown";
    }
    
    public static String getDtvRouteName(int route) {
        if(route == 0)
            return "DTMB"; 
        else if(route == 1)
            return "DVBC";
        else if(route == 2)
            return "DVBT";
        return "unknown";
    }

    public static String getSPDIFOutName(int state) {
        if(state == 0)
            return "on and output pcm"; 
        else if(state == 1)
            return "on and output non pcm";
        else if(state == 2)
            return "off";
        return "unknown";
    }

}
