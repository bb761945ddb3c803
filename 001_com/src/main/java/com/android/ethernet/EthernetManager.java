/*
 * Abstract entry point for Ethernet control whose concrete class is loaded by name at run time.
 * instance loads com.android.ethernet.EthernetManagerImpl by reflection, creates it with its
 * no-argument constructor, and passes the context to init; failures are logged rather than thrown.
 * The broadcast action and extra names are fixed at class load by isXiaomiImpl, which probes for
 * the MStar ethernet class. Subclasses provide the state, device list, cable, configuration and
 * address queries through the abstract methods.
 */
package com.android.ethernet;

import android.content.Context;
import android.net.DhcpInfo;
import android.util.Log;

public abstract class EthernetManager {
    private static final String TAG = "EthernetManager";

    public static int ETHERNET_DEVICE_SCAN_RESULT_READY = 0;

    /**
     * Evaluated during class initialization. Each of the four fields that depend on isXiaomiImpl
     * calls it again, so the probe and its log line run four times.
     */
    public static String ETHERNET_STATE_CHANGED_ACTION = isXiaomiImpl() ?
            "android.net.ethernet.ETH_STATE_CHANGED" : "com.mstar.android.ethernet.ETHERNET_STATE_CHANGED";

    public static String NETWORK_STATE_CHANGED_ACTION = isXiaomiImpl() ?
            "android.net.ethernet.STATE_CHANGE" : "com.mstar.android.ethernet.STATE_CHANGE";

    public static String EXTRA_NETWORK_INFO = "networkInfo";

    public static String EXTRA_ETHERNET_STATE = isXiaomiImpl() ?
            "eth_state" : "ETHERNET_state";

    public static String EXTRA_PREVIOUS_ETHERNET_STATE = isXiaomiImpl() ?
            "previous_eth_state" : "previous_ETHERNET_state";

    public static final String EXTRA_LINK_PROPERTIES = "linkProperties";
    public static final String EXTRA_LINK_CAPABILITIES = "linkCapabilities";

    public static final int ETHERNET_STATE_UNKNOWN = 0;
    public static final int ETHERNET_STATE_DISABLED = 1;
    public static final int ETHERNET_STATE_ENABLED = 2;

    public static final int EVENT_DHCP_START = 0;
    public static final int EVENT_INTERFACE_CONFIGURATION_SUCCEEDED = 1;
    public static final int EVENT_INTERFACE_CONFIGURATION_FAILED = 2;
    public static final int EVENT_HW_CONNECTED = 3;
    public static final int EVENT_HW_DISCONNECTED = 4;
    public static final int EVENT_HW_PHYCONNECTED = 5;
    public static final int EVENT_STOP_INTERFACE = 6;
    public static final int EVENT_RESET_INTERFACE = 7;
    public static final int EVENT_ADDR_REMOVE = 8;
    public static final int EVENT_PROXY_CHANGE = 9;

    /**
     * These share the numbers 6 and 7 with EVENT_STOP_INTERFACE and EVENT_RESET_INTERFACE, so the
     * number alone does not tell the two sets apart.
     */
    public static final int EVENT_HW_PHYDISCONNECTED = 6;
    public static final int EVENT_HW_CHANGED = 7;

    // The vendor implementation is used only when the MStar ethernet class is present.
    static boolean isXiaomiImpl() {
        // Returns false when the class loads and its methods can be listed. Any exception, such as
        // ClassNotFoundException, makes it return true.
        try {
            Class.forName("com.mstar.android.ethernet.EthernetManager").getDeclaredMethods();
            Log.d(TAG, "I am not xiaomi ethernet impl");
        } catch (Exception ne) {
            Log.d(TAG, "I am  xiaomi ethernet impl");
            return true;
        }
        return false;
    }

    private static final String CONTEXT_IMPL_CLASS = "com.android.ethernet.EthernetManagerImpl";

    /**
     * The default hook does nothing and returns null. instance ignores the return value, so
     * subclasses use this only for setup with the context.
     */
    protected Object init(Context context) {
        return null;
    }

    /**
     * Returns null for a null context, or when the implementation class is missing or cannot be
     * created. Callers must check for null. Nothing is cached, so each call builds a new object.
     */
    public static EthernetManager instance(Context context) {
        if (context == null) {
            Log.e(TAG, "Please use right context=" + context);
            return null;
        }

        EthernetManager em = null;

        Class<?> c;
        try {
            c = Class.forName(CONTEXT_IMPL_CLASS);
            // newInstance needs an accessible no-argument constructor. em is assigned before init
            // runs, so a failure inside init still leaves a non-null result.
            em = (EthernetManager) c.newInstance();
            em.init(context);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "Class not found for mitv implementation: " + CONTEXT_IMPL_CLASS);
        } catch (InstantiationException ex) {
            Log.w(TAG, "Instantiation class error: " + CONTEXT_IMPL_CLASS);
        } catch (IllegalAccessException ex) {
            Log.w(TAG, "IllegalAccess class error: " + CONTEXT_IMPL_CLASS);
        } catch (Throwable t) {
            Log.w(TAG, "find an throwable " + t);
        }

        return em;
    }

    public abstract void setState(int state);

    public abstract int getState();

    public abstract void updateDevInfo(EthernetDeviceInfo info);

    public abstract String[] getDeviceNameList();

    public abstract int getTotalInterface();

    public abstract boolean isNetworkConnected();

    public abstract boolean isCableConnected();

    public abstract boolean isConfigured();

    public abstract EthernetDeviceInfo getSavedConfig();

    public abstract DhcpInfo getDhcpInfo();

    public abstract String getMacAddress(String ifName);
}
