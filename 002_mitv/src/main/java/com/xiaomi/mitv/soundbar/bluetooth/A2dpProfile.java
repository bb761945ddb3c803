/*
 * Wraps the Android A2DP profile proxy so the app can list, connect, disconnect and query the
 * soundbar's audio link. The first instance fetches the default adapter and asks for the proxy.
 * The proxy arrives later through A2dpServiceListener into a static field that every instance
 * shares. Until it arrives, every query returns false or an empty list. connect and disconnect
 * call BluetoothA2dp methods by reflection. When given a Runnable, they register a one-shot
 * receiver that runs it once the device reaches the target state. close() releases the proxy and
 * clears both static fields, so the next instance requests a new proxy.
 */
package com.xiaomi.mitv.soundbar.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.xiaomi.mitv.soundbar.provider.SoundBarORM;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class A2dpProfile {
    private static final String TAG = "A2dpProfile";

    private Context mContext;

    /**
     * Shared proxy: null before onServiceConnected, after onServiceDisconnected and after close(),
     * which is why every public method checks it first.
     */
    private static BluetoothA2dp mService;
    private static BluetoothAdapter mBluetoothAdapter;

    public A2dpProfile(Context context) {
        mContext = context;
        // Because the adapter field is static, only the first construction (or the first after
        // close) requests a proxy; later instances just reuse whatever has arrived.
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            //init a2dp service if there not created.
            mBluetoothAdapter.getProfileProxy(context, new A2dpServiceListener(), BluetoothProfile.A2DP);
        }
    }

    public static void close() {
        // If close() runs before the proxy has connected, nothing is cleared and the pending proxy
        // still lands in mService when the listener fires.
        if (mBluetoothAdapter != null && mService != null) {
            mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mService);
            mBluetoothAdapter = null;
            mService = null;
        }
    }

    private final class A2dpServiceListener implements BluetoothProfile.ServiceListener {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            Log.d(TAG, "Bluetooth service connected");

            mService = (BluetoothA2dp) proxy;
        }

        public void onServiceDisconnected(int profile) {
            Log.d(TAG, "Bluetooth service disconnected");
            mService = null;
        }
    }

    public boolean isProfileReady() {
        return mService != null;
    }

    public List<BluetoothDevice> getConnectedDevices() {
        if (mService == null)
            return new ArrayList<BluetoothDevice>(0);

        // Devices that are connecting or disconnecting count as well, so "connected" here is
        // broader than isConnected(), which accepts only STATE_CONNECTED.
        return mService.getDevicesMatchingConnectionStates(new int[] {BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_DISCONNECTING});
    }

    public boolean connect(BluetoothDevice device, Runnable r) {
        if (mService == null) {
            return false;
        }
        // Every device in the list is disconnected first, without callbacks, so the requested
        // device becomes the only A2DP sink; this includes the target itself if it was already
        // connected.
        List<BluetoothDevice> sinks = getConnectedDevices();
        if (sinks != null) {
            for (BluetoothDevice deviceListItem : sinks) {
                disconnect(deviceListItem, null);
            }
        }
        //use hide api to connect.
        boolean ret = invoke(mService, "connect", device);

        // The waiting receiver is registered only when the reflective call reported success; on
        // false, r never runs and nothing is left registered.
        if (ret && r != null) {
            runOnState(BluetoothProfile.STATE_CONNECTED, device, r);
        }

        return ret;
    }

    public boolean disconnect(BluetoothDevice device, Runnable r) {
        if (mService == null) {
            return false;
        }
        //use hide api to disconnect.
        boolean ret = invoke(mService, "disconnect", device);

        if (ret && r != null) {
            runOnState(BluetoothProfile.STATE_DISCONNECTED, device, r);
        }

        return ret;
    }

    public boolean isConnected(BluetoothDevice device) {
        if(mService == null){
            return false;
        }
        List<BluetoothDevice> ds = getConnectedDevices();
        for(BluetoothDevice d : ds){
            Log.d("cxt",d.getAddress());
        }


        int state = mService.getConnectionState(device);

        return state == BluetoothProfile.STATE_CONNECTED;
    }

    public boolean isPlaying(BluetoothDevice device) {
        if (mService == null) {
            return false;
        }
        return mService.isA2dpPlaying(device);
    }


    /**
     * Looks up a declared method taking a single BluetoothDevice and returns its Boolean result; a
     * missing method, access failure or exception inside the call all print a trace and yield
     * false.
     */
    private boolean invoke(BluetoothA2dp a2dp, String method, BluetoothDevice dev) {
        try {
            Method m = BluetoothA2dp.class.getDeclaredMethod(method, new Class[] { BluetoothDevice.class });
            m.setAccessible(true);
            return (Boolean) m.invoke(a2dp, dev);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Example: awaiting STATE_CONNECTED, toward is STATE_CONNECTING. A change CONNECTING to
     * CONNECTED runs r and unregisters. A change CONNECTING to DISCONNECTED ends the wait without
     * running r. Broadcasts for other devices leave the receiver registered.
     */
    private void runOnState(final int state, final BluetoothDevice dev, final Runnable r) {
        IntentFilter filter = new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                try {
                    int st = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                    // The attempt also ends when the device leaves the state leading to the awaited
                    // one without reaching it, as when pairing fails; r then does not run.
                    int prev = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, 0);
                    int toward = state == BluetoothProfile.STATE_CONNECTED
                            ? BluetoothProfile.STATE_CONNECTING : BluetoothProfile.STATE_DISCONNECTING;
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null && device.equals(dev) && (st == state || prev == toward)) {
                        if (st == state) {
                            r.run();
                        }
                        mContext.unregisterReceiver(this);
                    }
                    Log.d(TAG, "state: " + st + ", dev=" +dev);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The receiver is registered on the context this instance was built with, so that context
        // must still be alive when the state change arrives.
        mContext.registerReceiver(receiver, filter);
    }

    public static BluetoothDevice getBarDevice(Context context) {
        // The address is whatever BTDeviceMonitor last saved when a matching soundbar became
        // bonded; null means none was ever recorded.
        String addr = SoundBarORM.getSettingValue(context, SoundBarORM.addressName);

        if (addr == null)
            return null;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.getRemoteDevice(addr);
    }
}
