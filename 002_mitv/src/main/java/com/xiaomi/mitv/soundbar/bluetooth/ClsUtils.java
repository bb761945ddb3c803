/*
 * Calls the Bluetooth device's bonding methods by reflection: createBond starts pairing and
 * setPairingConfirmation answers a pairing request.
 */
package com.xiaomi.mitv.soundbar.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Bonding calls on the device class by reflection, as the platform's Bluetooth device exposes
 * them.
 */
public class ClsUtils {

    public static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }

    public static boolean setPairingConfirmation(Class<?> btClass, BluetoothDevice device, boolean isConfirm)
            throws Exception {
        // getDeclaredMethod finds only methods that btClass itself declares, unlike getMethod
        // above, which also finds inherited public ones.
        Method setPairingConfirmation = btClass.getDeclaredMethod("setPairingConfirmation", boolean.class);
        return (Boolean) setPairingConfirmation.invoke(device, isConfirm);
    }
}
