package com.xiaomi.mitv.middleware;

public interface DtvManager extends CommonCommand {
    /**
     * Values for ProgramInfo.serviceType.
     */
    public static final int SEVICE_TYPE_DTV = 1;
    public static final int SEVICE_TYPE_RADIO = 2;
    public static final int SEVICE_TYPE_DATA = 3;
    
    /* Dtv route */
    public static final int E_ROUTE_DTMB = 0;
    public static final int E_ROUTE_DVBC = 1;
    public static final int E_ROUTE_DVBT = 2;
    
    public static class RfInfo {
        /** rf name. */
        public String rfName;
        /** rf physical number. */
        public int    rfPhyNum;
        /** rf frequency. */
        public int    rfFreq;
    }

    public static class ProgramInfo {
        /** program number */
        public int progNo;
        /** program frequency */
        public int freq;
        /** program transport stream id */
        public int tsId;
        /** program service id */
        public int serviceId;
        /**
         * program service type
         * 
         * @see #SEVICE_TYPE_DTV
         * @see #SEVICE_TYPE_RADIO
         * @see #SEVICE_TYPE_DATA
         */
        public int serviceType;
        /** program name */
        public String  progName;
    }
    
    /**
     * Passed to onDtvFreqScanned. The array fields start as null and the counts as 0 until they
     * are filled.
     */
    public static class DtvScanInfo {
        /** scan percent. */
        public int scanPercent;
        /** scan frequency. */
        public int freq;
        /** scan rf number. */
        public int rfNo;
        /** digital program count. */
        public int dtvSrvCount;
        /** radio program count. */
        public int radioSrvCount;
        /** data program count. */
        public int dataSrvCount;
        /** digital program id. */
        public int [] programId;
        /** digital program name. */
        public String [] programName;
        
    }

    public static interface OnDtvChannelChangeListener {
        boolean onDtvFreqScanned(DtvScanInfo dtvScanInfo);
        boolean onProgramPlayed(int progNum);
    }

    /**
     * Does not implement OnDtvChannelChangeListener, so a subclass must declare it before it can
     * be passed to addDtvListener. Both defaults return false.
     */
    public static class CommonDtvChannelChangeListener {
        public boolean onDtvFreqScanned(DtvScanInfo dtvScanInfo) {
            return false;
        };
        public boolean onProgramPlayed(int progNum) {
            return false;
        }
    }

    /**
     * route takes one of the E_ROUTE_ values above.
     */
    boolean setDtvRoute(int route);
    int getDtvRoute();

    boolean startAutoScanning();
    boolean pauseAutoScanning();
    boolean stopAutoScanning();
    boolean resumeAutoScanning();
    boolean dtmbManualScaning(int rfFreq);

    int getProgramCount();
    int getCurrentProgramNo();
    String getProgramName(int progNo);

    boolean selectProgram(int progNum);
    boolean addDtvListener(OnDtvChannelChangeListener listener);
    boolean removeDtvListener(OnDtvChannelChangeListener listener);
}
