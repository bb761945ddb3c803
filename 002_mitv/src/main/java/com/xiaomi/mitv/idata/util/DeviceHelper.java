/*
 * Gathers identifiers of this device and its user for reports. Each getter reads one platform
 * source: secure settings, the Bluetooth adapter, eth0, the account manager or the package
 * manager. Each turns a missing value or any thrown exception into an empty string rather than
 * null. getAccountID also sets what getMiID returns, and getUserAgent sets UserAgent, so both read
 * as empty until their getter has run once.
 */
package com.xiaomi.mitv.idata.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import java.net.NetworkInterface;

/**
 * What the centre tells the server about this device: its id, Bluetooth and ethernet addresses,
 * the signed-in account and the user agent.
 */
public class DeviceHelper {
    public static final String ACCOUNT_TYPE = "com.xiaomi";

    /** The last user agent built by getUserAgent. */
    public static String UserAgent = "";
    /**
     * Written only by getAccountID, so getMiID is empty until that has run; it goes back to empty
     * when no account is found.
     */
    private static String sMiID = "";

    public static String getDeviceID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getBluetoothAddress(Context context) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter == null || adapter.getAddress() == null ? "" : adapter.getAddress();
        } catch (Exception e) {
            return "";
        }
    }

    /** The centre's eth_macaddr setting, else the MAC address of eth0, else empty. */
    public static String getEthernetAddress(Context context) {
        // The centre's settings take precedence, so a stored eth_macaddr hides the real interface
        // address.
        String configured = iDataCenterORM.getStringValue(context, "eth_macaddr", "");
        if (configured.length() > 0) {
            return configured;
        }
        try {
            NetworkInterface eth = NetworkInterface.getByName("eth0");
            // A missing interface, or one without a hardware address, gives null here and so an
            // empty string.
            byte[] mac = eth == null ? null : eth.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                if (sb.length() > 0) sb.append(':');
                // Each byte becomes two lower-case hex digits, and Formatter treats a negative
                // byte as unsigned, so {0x0a, (byte) 0xff} gives "0a:ff".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static Account account(Context context) {
        try {
            Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
            // Only the first account of ACCOUNT_TYPE is used; an empty array means no account.
            return accounts.length > 0 ? accounts[0] : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The signed-in account's name; empty with no account. */
    public static String getAccountID(Context context) {
        Account account = account(context);
        sMiID = account == null ? "" : account.name;
        return sMiID;
    }

    /** The account's "email" and "phone" user data, joined by a comma; empty with no account. */
    public static String getAccountEmailAndPhone(Context context) {
        Account account = account(context);
        if (account == null) {
            return "";
        }
        AccountManager am = AccountManager.get(context);
        String email = am.getUserData(account, "email");
        String phone = am.getUserData(account, "phone");
        // Either field may be missing on its own, giving for example "x," or ",123", and the comma
        // is always there.
        return (email == null ? "" : email) + "," + (phone == null ? "" : phone);
    }

    /** The account id that getAccountID found last. */
    public static String getMiID() {
        return sMiID;
    }

    public static String getUserAgent(Context context) {
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            // no version then
        }
        // Example: model M, device D, release 9, package p and version 1.2 give "M/D; Android 9;
        // p/1.2"; with no version name the string ends in "p/".
        UserAgent = Build.MODEL + "/" + Build.DEVICE + "; Android " + Build.VERSION.RELEASE + "; "
                + context.getPackageName() + "/" + version;
        return UserAgent;
    }
}
