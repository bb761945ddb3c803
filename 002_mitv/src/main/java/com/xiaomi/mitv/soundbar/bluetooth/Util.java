/*
 * Static helpers that decide whether a Bluetooth device is the soundbar, by combining the saved
 * names from SoundBarORM, the adapter's bonded set and the A2DP device list from A2dpProfile. Most
 * checks first require the device name to match a saved soundbar name. Because A2dpProfile
 * receives its proxy asynchronously, calls made before the proxy is ready see no connected
 * devices. In that case they fall back to false or to the bonded check.
 */
package com.xiaomi.mitv.soundbar.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.xiaomi.mitv.soundbar.provider.SoundBarORM;

import java.util.List;
import java.util.Set;

/**
 * This class is some util for bluetooth.
 */
public class Util {

    /**
     * This method will return specific name of the BT id if existing,
     * otherwise the default soundbar name.
     */
    public static String getName(final String addr) {
        // Any exception, such as getRemoteDevice rejecting a malformed address, returns the
        // default soundbar name; a null name from getName is returned unchanged.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            BluetoothDevice dev = adapter.getRemoteDevice(addr);
            return dev.getName();
        } catch (Exception e) {
            return SoundBarORM.Mibar_identify_name_default_value;
        }
    }

    /**
     * Check if this device is paired.
     */
    public static boolean isBoundInSys(Context context, BluetoothDevice dev) {
        // A bonded device whose name does not match the saved names is reported as not bound.
        if (null == dev || !isMatchedName(context, dev))
            return false;

        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> deviceSet = adapter.getBondedDevices();
            for (BluetoothDevice b : deviceSet) {
                if (null == b)
                    continue;
                if (dev.equals(b)) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Check if the bluetooth device is connected to the system.
     */
    public static boolean isConnectedInSys(Context context, BluetoothDevice dev) {
        if (null == dev)
            return false;

        try {
            // Building the profile only requests the proxy on first use; until it connects,
            // isConnected returns false, so early calls report not connected.
            A2dpProfile profile = new A2dpProfile(context);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            Set<BluetoothDevice> deviceSet = adapter.getBondedDevices();
            for (BluetoothDevice b : deviceSet) {
                if (b == null) {
                    continue;
                }
                // Only bonded devices are examined, so an unbonded device is never reported as
                // connected even if A2DP lists it.
                if(b.equals(dev) && profile.isConnected(b)){
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Get the first connected device whose name matches one of the saved soundbar names.
     */
    public static BluetoothDevice getPreferredDevice(Context context) {
        A2dpProfile profile = new A2dpProfile(context);
        // The list includes devices still connecting or disconnecting; the first name match in
        // list order is returned.
        List<BluetoothDevice> connected = profile.getConnectedDevices();
        if(connected.isEmpty()){
            return null;    //nothing to do.
        }
        for(BluetoothDevice dev: connected) {
            if (isMatchedName(context, dev)) {
                return dev;
            }
        }
        return null;
    }

    /**
     * Judge whether the device is a soundbar that is connected or paired.
     */
    public static boolean isPreferredDevice(Context context, BluetoothDevice dev) {
        if (dev == null || !isMatchedName(context, dev))
            return false;

        A2dpProfile profile = new A2dpProfile(context);
        List<BluetoothDevice> connected = profile.getConnectedDevices();
        for(BluetoothDevice b: connected) {
            if (b.equals(dev)) {
                return true;
            }
        }

        // The bonded check repeats the name match, which already passed above, so this only adds
        // the adapter's bonded set as a second source.
        return isBoundInSys(context, dev);
    }

    private static boolean isMatchedName(Context context, BluetoothDevice dev) {
        String mibar_id = SoundBarORM.getSettingValue(context, SoundBarORM.Mibar_identify_name);
        String mibar_second_id = SoundBarORM.getSettingValue(context, SoundBarORM.Mibar_identify_second_name);
        String devName = dev.getName();

        // The second saved name lets two different advertised names count as the same soundbar.
        return devName != null && (devName.equals(mibar_id) || devName.equals(mibar_second_id));
    }
}
