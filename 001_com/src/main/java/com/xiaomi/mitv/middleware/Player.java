package com.xiaomi.mitv.middleware;

import android.graphics.Bitmap;

/**
 * Represents player.
 */
public interface Player extends CommonCommand {
    /**
     * SCREEN_ values run 0 to 6, with 0 reserved for an unknown mode.
     */
    public static final int SCREEN_RATIO_UNKNOWN = 0;

    /**
     * The video fits inside the parent. The aspect ratio of the video is
     * preserved. Both width and height are of the range [minSize, maxSize].
     * And, width <= the parent's width, height <= the parent's height.
     */
    public static final int SCREEN_KEEP_RATIO = 1;

    /**
     * The video is stretched to match screen size of the parent. The aspect
     * ratio may change.
     */
    public static final int SCREEN_SCRETCH = 2;

    /**
     * The video is scaled (not stretched), and the aspect ratio is changed (not
     * preserved). The width and height are calculated according to the properly
     * source resolution to generate a aspect ratio of 4:3 or 16:9.
     */
    public static final int SCREEN_AUTO_SCALE = 3;

    /**
     * The video is both enlarged and stretched to match the screen size of the
     * parent. The aspect ratio of the video is finally adjusted to 4:3/16:9
     * according user select.
     */
    public static final int SCREEN_AUTO_SCRETCH = 4;

    /**
     * The video is scaled (not stretched), and the aspect ratio is changed (not
     * preserved). The width and height are set to match the parent's.
     */
    public static final int SCREEN_ENLARGEMENT = 5;

    /**
     * The video is scaled (not stretched), and the aspect ratio of the video is
     * preserved. The width and height are set to match or exceed the parent's.
     * The edges that do not fit the parent size become invisible in order to
     * occlude some pixels at the four edges of the video. This is helpful when
     * source contains a useless black margin at the edges.
     */
    public static final int SCREEN_OVERSCAN_ENLARGEMENT = 6;

    /**
     * Command name strings. In this interface, setCommonCommand from CommonCommand is the method
     * that takes a command name.
     */
    public static final String COMMAND_ATV_SHAPE_CHANGE = "surface-shape-change";
    public static final String COMMAND_ATV_SHAPE_MOVE = "surface-shape-move";
    public static final String COMMAND_OUTERSOURCE_APP_ENTER = "outersource-app-enter";
    public static final String COMMAND_LASTTV_CHANNEL_TUNE = "lasttv-channel-tune";
    public static final String COMMAND_WAIT_SHAPECHANGE_READY = "wait-shapechange-ready";

    /**
     * Call this API to set the aspect ratio of the picture.
     * 
     * @param ratio the aspect ratio settings in PicArcMode
     * @return true, if set succeeded.
     */
    boolean setPicAspectRatio(int ratio);

    /**
     *  Call this API to get the aspect ratio setting of the picture.
     * 
     * @return  the aspect ratio setting.
     */
    int getPicAspectRatio();

    /**
     * Call this API to capture the picture on current surfaceview.
     * 
     * @param width the wanted width of the captured image. @0/0 means using the surfaceview's width
     * @param height the wanted height of the captured image. @0/0 means using the surfaceview's height
     * 
     * @return the captured image, null if failed to capture  
     */
    Bitmap screenCapture(int width, int height);

    /**
      *  Information about the current picture.
      */
    public static class VideoInfo {

        /**
          * Surface scan type value: progressive (no interlace)
          */
        public static final int SCANTYPE_E_PROGRESSIVE = 0x00;

        /**
         * Surface scan type value: interlaced
         */
        public static final int SCANTYPE_E_INTERLACED = 0x01;
        /**
         * Returned by getScanType for any stored value other than the two above.
         */
        public static final int SCANTYPE_E_UNKNOWN = -1;

        /**
         * These fields stay 0 until they are set.
         */
        public int frameRate;
        public int hResolution; //width
        public int vResolution; //height
      
        /**
         * Defaults to 0, which equals SCANTYPE_E_PROGRESSIVE. A VideoInfo whose scan type was
         * never set therefore reports progressive, not unknown.
         */
        private int enScanType;

        public int getScanType() {
            if (enScanType != SCANTYPE_E_PROGRESSIVE && enScanType != SCANTYPE_E_INTERLACED) {
                return SCANTYPE_E_UNKNOWN;
            } else {
                return enScanType;
            }
        }

        /**
         * Stores any int without a check. Out-of-range values become SCANTYPE_E_UNKNOWN only when
         * read.
         */
        public void setScanType(int type) {
            enScanType = type;
        }
    }

    /**
     * Call this API to get current porameters of the video.
     * @return current video parameters
     */
    VideoInfo getVideoInfo();

    /**
     * Run RGB auto-tune algorithm once.
     * 
     * @return true, if set succeeded.
     */
    boolean startPcModeAutoTune();

}
