/*
 * Watches system bond-state broadcasts through a process-wide singleton and reacts only to devices
 * whose name equals one of the two saved soundbar names. listen() must be called once to register
 * the receiver. runOnBondEvent queues one-shot callbacks keyed by bond state and device address.
 * On each matching broadcast the receiver first records the bond result in SoundBarORM. It then
 * runs the callbacks queued for the new state whose address matches. Each matching callback
 * removes itself before running; callbacks for other addresses stay queued.
 */
package com.xiaomi.mitv.soundbar.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.xiaomi.mitv.soundbar.provider.SoundBarORM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class is responsible for monitoring the bluetooth device event.
 */
public class BTDeviceMonitor {
    private static final String TAG = "BTBoundHandler";
    private static BTDeviceMonitor sThis;
    private Context mContext;

    /**
     * Holds exactly three keys, BOND_BONDING, BOND_BONDED and BOND_NONE, all filled in the
     * constructor; any other state has no list.
     */
    private HashMap<Integer, List<OnEvent>> mBondStateRunner = new HashMap<Integer, List<OnEvent>>();

    private interface OnEvent {
        void handle(BluetoothDevice dev);
    }

    public static void listen(Context context) {
        getInstance(context).start();
    }

    /**
     * The callback fires only after listen() has been called, and only for a device whose name
     * matches a saved soundbar name, since the receiver filters by name before dispatching.
     */
    public static void runOnBondEvent(Context context, int state, String address, Runnable r) {
        getInstance(context).runOnBondEvent(state, address, r);
    }

    private void runOnBondEvent(final int state, final String address, final Runnable r) {
        // A state outside the three prepared keys is dropped silently, so r never runs for it.
        if (!mBondStateRunner.containsKey(state))
            return;

        mBondStateRunner.get(state).add(new OnEvent() {
            @Override
            public void handle(BluetoothDevice dev) {
                // The address comparison ignores case. The handler removes itself before calling
                // r, so a throwing Runnable is still not run again on a later event.
                if (address.equalsIgnoreCase(dev.getAddress())) {
                    mBondStateRunner.get(state).remove(this);
                    try {
                        r.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private BTDeviceMonitor(Context context) {
        this.mContext = context;
        mBondStateRunner.put(BluetoothDevice.BOND_BONDING, new ArrayList<OnEvent>());
        mBondStateRunner.put(BluetoothDevice.BOND_BONDED, new ArrayList<OnEvent>());
        mBondStateRunner.put(BluetoothDevice.BOND_NONE, new ArrayList<OnEvent>());
    }

    static private synchronized BTDeviceMonitor getInstance(Context context) {
        if (null == sThis) {
            // Keeps the application context rather than the caller's, so the singleton and its
            // registered receiver do not hold on to an activity.
            sThis = new BTDeviceMonitor(context.getApplicationContext());
        }
        return sThis;
    }

    private void start() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, filter);
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                BluetoothDevice dev = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Do a null point check.
                if (null == dev) {
                    return;
                }
                try {
                    // A missing extra yields Integer.MIN_VALUE, which matches no switch case and
                    // no map key, so the event updates nothing and runs no callbacks.
                    int currentState = i.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                    final String name = dev.getName();
                    String soundbar_name = SoundBarORM.getSettingValue(context, SoundBarORM.Mibar_identify_name);
                    String soundbar_second_name = SoundBarORM.getSettingValue(context,
                            SoundBarORM.Mibar_identify_second_name);

                    // Unset saved names come back as whatever getSettingValue returns; a null
                    // never equals a real name, so unnamed devices and unconfigured names are both
                    // ignored.
                    if (name != null && (name.equals(soundbar_name) || name.equals(soundbar_second_name))) {
                        final String inAddress = dev.getAddress();
                        switch (currentState) {
                            case BluetoothDevice.BOND_BONDED:
                                // On bonding, the address becomes the stored soundbar address and
                                // a per-address flag is set to "1". Unbonding writes "0" under the
                                // same key but leaves the stored soundbar address unchanged.
                                SoundBarORM.addSetting(context, SoundBarORM.addressName, inAddress);
                                Log.d(TAG, "device =" + dev.getAddress() + " name=" + dev.getName() + " is bonded");

                                SoundBarORM.addSetting(context, inAddress, "1");
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                Log.d(TAG, "device =" + dev.getAddress() + " name=" + dev.getName() + " is bonding");
                                break;
                            case BluetoothDevice.BOND_NONE:
                                Log.d(TAG, "device =" + dev.getAddress() + " name=" + dev.getName() + " is un-bonded");
                                SoundBarORM.addSetting(context, inAddress, "0");
                                break;
                            default:
                                break;
                        }
                        if (mBondStateRunner.containsKey(currentState)) {
                            // Iterate over a copy, handlers remove themselves from the list.
                            for(OnEvent r : new ArrayList<OnEvent>(mBondStateRunner.get(currentState))) {
                                r.handle(dev);
                            }
                        }
                    }
                } catch (Exception ne) {
                    ne.printStackTrace();
                }
            }
        }
    };
}
