/*
 * Holds only the client's app key constant; there is no state or behaviour.
 */
package com.xiaomi.mitv.idata.client.am;

/** The application manager client's registration with the iData centre. */
public class AppData {
    public static final String appKey = "YOUR_IDATA_APP_KEY";
}
