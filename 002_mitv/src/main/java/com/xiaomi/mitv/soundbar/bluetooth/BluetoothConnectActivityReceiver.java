/*
 * Confirms pairing automatically, but only for the device whose address was saved as the soundbar.
 * On a pairing request, the requesting device is compared with the stored address. On a match,
 * ClsUtils.createBond and setPairingConfirmation are called at once, and setPairingConfirmation is
 * called again 500 ms later through a Handler.
 */
package com.xiaomi.mitv.soundbar.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.xiaomi.mitv.soundbar.provider.SoundBarORM;

public class BluetoothConnectActivityReceiver extends BroadcastReceiver {
    final String TAG ="DFU BluetoothConnectActivityReceiver";
    public void onReceive(final Context con, Intent intent) {
        if(intent.getAction().equals("android.bluetooth.device.action.PAIRING_REQUEST")){

            final BluetoothDevice btDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            String soundbarAddress = SoundBarORM.getSettingValue(con,SoundBarORM.addressName);
            // If no address has been saved, equals receives null and returns false, so no request
            // is confirmed until BTDeviceMonitor has recorded a bonded soundbar.
            if(btDevice.getAddress().equals(soundbarAddress)){
                try {
                        ClsUtils.createBond(btDevice.getClass(),btDevice);
                        ClsUtils.setPairingConfirmation(btDevice.getClass(), btDevice, true);
                        // Handler() binds to the looper of the current thread; onReceive runs on
                        // the main thread, so the delayed confirmation is posted there too.
                        // Exceptions inside it are caught separately from the outer block.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ClsUtils.setPairingConfirmation(btDevice.getClass(),btDevice,true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.d(TAG,"auto pair bluetooth");
                            }
                        }, 500);       //500ms
                    } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
