package com.xiaomi.mitv.middleware;

import android.view.SurfaceHolder;

/**
 * Provide APIs for 3D display setting.
 */
public interface ThreeDimensionManager extends CommonCommand{
    /**
     * Mode values run 0 to 4 and are shared by the get, set and switch methods below. 0 means 3D
     * is off, so a zero-initialized mode reads as off.
     */
    public static final int E_3D_OFF = 0x00;
    /**
     * getVideo3DFormat also reports this value for a 3D source whose layout cannot be detected.
     * Callers should read it as a prompt to let the user choose, not as a concrete layout.
     */
    public static final int E_3D_AUTO = 0x01;
    public static final int E_3D_SIDE_BY_SIDE = 0x02;
    public static final int E_3D_TOP_AND_BOTTOM = 0x03;
    public static final int E_3D_FRAMEPACKING = 0x04;

    /**
     * Initialize mode settings for 3D mode
     * 
     */
    void init3DSettings();

    /**
     * Get the suggested video 3D mode according to current source.
     * 
     * If video source is 3D source, but can't get suggested 3D mode from source. 
     * just return E_3D_AUTO to let user to select 3D format manually.
     * 
     *@return the suggested video 3D mode, the value of video 3D mode. 
     *@see #E_3D_OFF
     *@see #E_3D_AUTO
     *@see #E_3D_SIDE_BY_SIDE
     *@see #E_3D_TOP_AND_BOTTOM
     *@see #E_3D_FRAMEPACKING
     */
    int getVideo3DFormat();

    /**
     * Get the display 3D mode settings for current source.
     * 
     * 
     *@return the display 3D mode setting. 
     *@see #E_3D_OFF
     *@see #E_3D_AUTO
     *@see #E_3D_SIDE_BY_SIDE
     *@see #E_3D_TOP_AND_BOTTOM
     *@see #E_3D_FRAMEPACKING
     */
    int getDisplay3DFormat();
      
    /**
     * Set 3D format for the surfaceview
     * 
     * @param format, 3D format
     * @return {@code true} if this indicates the success of the operation. otherwise {@code false}
     *@see #E_3D_OFF
     *@see #E_3D_AUTO
     *@see #E_3D_SIDE_BY_SIDE
     *@see #E_3D_TOP_AND_BOTTOM
     *@see #E_3D_FRAMEPACKING
     */
    boolean setDisplay3DFormat(int format);
      
    /**
     * Set OSD 3D format for the surfaceview
     * 
     * @param surfaceHolder the holder of the surfaceview
     * @return {@code true} if this indicates the success of the operation. otherwise {@code false}
     */
    boolean setOsd3DFormat(final SurfaceHolder surfaceHolder);
      
    /**
     * Switch from 3D source to 2D by specified 3D&2D mode 
     * @param format, the format your want to display video
     * @return {@code true} if this indicates the success of the operation. otherwise {@code false}
     *@see #E_3D_OFF
     *@see #E_3D_AUTO
     *@see #E_3D_SIDE_BY_SIDE
     *@see #E_3D_TOP_AND_BOTTOM
     *@see #E_3D_FRAMEPACKING
     */
    boolean switch3DTo2D(int format);
}
