/*
 * Declares HDMI-CEC operations: counting and naming connected devices, forwarding IR key codes,
 * reading and setting ARC, and registering a listener that is told when device names are ready,
 * plus the generic command from CommonCommand.
 */
package com.xiaomi.mitv.middleware;

public interface CecManager extends CommonCommand{
    public static final int MAX_DEVICE_NUM = 16;

    /**
     * Broadcast action names, each paired with the extra key that carries its source.
     */
    public static final String ONE_TOUCH_PLAY_ACTION = "mitv.action.onetouch.play";
    public static final String CEC_HDMI_SOURCE = "onetouch_play_source";

    public static final String ONE_PLUG_PLAY_ACTION = "mitv.action.oneplug.play";
    public static final String PLUG_PLAY_SOURCE = "oneplug_play_source";

    public static interface CecStatusListener {
        boolean onCecNameReady();
    }

    /**
     * A no-op base whose callback returns false. It implements CecStatusListener, so it can be
     * registered directly or subclassed.
     */
    public static class CommonCecStatusListener implements CecStatusListener  {
        public boolean onCecNameReady() {
            return false;
        }
    }

    int getCECDeviceCount(int type);
    String getCecDeviceName(int index);
    boolean sendIRCodeToCECDevice(int keyCode);
    boolean getCecArcStatus();
    boolean setCecArcStatus(boolean enabled);
    void addCecStatusListener(CecStatusListener listener);
    void removeCecStatusListener(CecStatusListener listener);
}
