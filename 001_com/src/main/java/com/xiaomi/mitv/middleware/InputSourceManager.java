/*
 * Declares input source selection: an integer code for each source, two signal-status values, and
 * a listener for source connect, remove, switch and signal-stability events. The codes run without
 * gaps from 0 to 41 and are grouped by connector type. E_INPUT_SOURCE_NUM (42) counts them all,
 * which makes it usable for sizing arrays indexed by source code. Methods take and return these
 * codes.
 */
package com.xiaomi.mitv.middleware;

public interface InputSourceManager extends CommonCommand {

    /**
     * Each group ends with a _MAX entry that takes its own code, one past the group's last member.
     * For example, CVBS covers 2 to 9, E_INPUT_SOURCE_CVBS_MAX is 10, and S-Video starts at 11.
     * SVIDEO, YPBPR, SCART, HDMI and DVI follow the same pattern.
     */
    public static final int E_INPUT_SOURCE_VGA = 0;
    public static final int E_INPUT_SOURCE_ATV = 1;
    public static final int E_INPUT_SOURCE_CVBS = 2;
    public static final int E_INPUT_SOURCE_CVBS2 = 3;
    public static final int E_INPUT_SOURCE_CVBS3 = 4;
    public static final int E_INPUT_SOURCE_CVBS4 = 5;
    public static final int E_INPUT_SOURCE_CVBS5 = 6;
    public static final int E_INPUT_SOURCE_CVBS6 = 7;
    public static final int E_INPUT_SOURCE_CVBS7 = 8;
    public static final int E_INPUT_SOURCE_CVBS8 = 9;
    public static final int E_INPUT_SOURCE_CVBS_MAX = 10;

    public static final int E_INPUT_SOURCE_SVIDEO = 11;
    public static final int E_INPUT_SOURCE_SVIDEO2 = 12;
    public static final int E_INPUT_SOURCE_SVIDEO3 = 13;
    public static final int E_INPUT_SOURCE_SVIDEO4 = 14;
    public static final int E_INPUT_SOURCE_SVIDEO_MAX = 15;

    public static final int E_INPUT_SOURCE_YPBPR = 16;
    public static final int E_INPUT_SOURCE_YPBPR2 = 17;
    public static final int E_INPUT_SOURCE_YPBPR3 = 18;
    public static final int E_INPUT_SOURCE_YPBPR_MAX = 19;

    public static final int E_INPUT_SOURCE_SCART = 20;
    public static final int E_INPUT_SOURCE_SCART2 = 21;
    public static final int E_INPUT_SOURCE_SCART_MAX = 22;

    public static final int E_INPUT_SOURCE_HDMI = 23;
    public static final int E_INPUT_SOURCE_HDMI2 = 24;
    public static final int E_INPUT_SOURCE_HDMI3 = 25;
    public static final int E_INPUT_SOURCE_HDMI4 = 26;
    public static final int E_INPUT_SOURCE_HDMI_MAX = 27;

    /**
     * DTV and the entries after the DVI group are single codes outside the grouped ranges. DTV2
     * (37) and DTV3 (39) are not adjacent to DTV (28).
     */
    public static final int E_INPUT_SOURCE_DTV = 28;
    public static final int E_INPUT_SOURCE_DVI = 29;
    public static final int E_INPUT_SOURCE_DVI2 = 30;
    public static final int E_INPUT_SOURCE_DVI3 = 31;
    public static final int E_INPUT_SOURCE_DVI4 = 32;
    public static final int E_INPUT_SOURCE_DVI_MAX = 33;

    public static final int E_INPUT_SOURCE_STORAGE = 34;

    public static final int E_INPUT_SOURCE_KTV = 35;
    public static final int E_INPUT_SOURCE_JPEG = 36;
    public static final int E_INPUT_SOURCE_DTV2 = 37;
    public static final int E_INPUT_SOURCE_STORAGE2 = 38;
    public static final int E_INPUT_SOURCE_DTV3 = 39;

    ///===== Extenstion ======///
    public static final int E_INPUT_SOURCE_SCALER_OP = 40;  //Scaler output
    public static final int E_INPUT_SOURCE_RVU = 41;

    /**
     * One past the last code, 41. A new source placed before it must raise this count by one.
     */
    public static final int E_INPUT_SOURCE_NUM = 42;

    /* Source signal status */
    public static final int S_INPUT_SOURCE_LOSS = 0;
    /**
     * Signal status pairs with S_INPUT_SOURCE_LOSS (0); 1 means a signal is detected.
     */
    public static final int S_INPUT_SOURCE_DETECT = 1;


    /**
     * A no-op listener that returns false from every callback. Extending it lets a caller override
     * only the events it needs.
     */
    public static class CommonSourceChangeListener implements OnSourceChangeListener {
        public boolean onSourceConnected(int source) {
            return false;
        }
        public boolean onSourceRemoved(int source) {
            return false;
        }
        public boolean onCurrentSourceChanged(int source) {
            return false;
        }
        public boolean onSourceSingalStable(int source, boolean isStable) {
            return false;
        }
    }

    public static interface OnSourceChangeListener {
        boolean onSourceConnected(int source);
        boolean onSourceRemoved(int source);
        boolean onCurrentSourceChanged(int source);
        boolean onSourceSingalStable(int source, boolean isStable);
    }

    /**
     * Source arguments and results use the E_INPUT_SOURCE codes declared above.
     */
    int[] getConnctedSourceList();
    int getCurrentSource();
    boolean setCurrentSource(int source);
    boolean isSourceConncted(int source);
    boolean addSourceStatusListener(OnSourceChangeListener listener);
    boolean removeSourceStatusListener(OnSourceChangeListener listener);
}
