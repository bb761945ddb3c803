/*
 * Declares the analog TV tuning contract: auto-scan start, pause, resume and stop; queries for the
 * current frequency, channel and channel count; tuning; clearing the channel table; and
 * registering listeners for scan and tune events, plus the generic command from CommonCommand.
 */
package com.xiaomi.mitv.middleware;

public interface AtvManager extends CommonCommand{
    public static final int MAIN_WINDOW = 0;
    public static final int SUB_WINDOW = 1;
    /**
     * Bounds for channel indices, from 0 to 255 inclusive.
     */
    public static final int MIN_CHANNEL_INDEX = 0;
    public static final int MAX_CHANNEL_INDEX = 255;

    public static interface OnChannelChangeListener {
        boolean onChannelScanned(long freq, int index);
        boolean onScanProgressChanged(int progress);
        boolean onChannelTunedCompleted(int index);
    }

    /**
     * Gives no-op defaults that all return false. It does not implement OnChannelChangeListener,
     * so it cannot be passed to addAtvListener unless a subclass also declares that interface.
     */
    public static class CommonChannelChangeListener {
        public boolean onChannelScanned(long freq, int index) {
            return false;
        };
        public boolean onScanProgressChanged(int progress) {
            return false;
        }
        public boolean onChannelTunedCompleted(int index) {
            return false;
        }
    }

    boolean startAutoScanning();
    boolean pauseAutoScanning();
    boolean stopAutoScanning();
    boolean resumeAutoScanning();

    int getCurScanningFreq();

    int getCurrentChannel();
    int getChannelCount();

    boolean tuneChannel(int channel);
    boolean cleanChannelTable();
    boolean addAtvListener(OnChannelChangeListener listener);
    boolean removeAtvListener(OnChannelChangeListener listener);
}
