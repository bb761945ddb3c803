/*
 * The host's part under Robolectric (the TV's system, not rebuilt): it runs the main looper while
 * a caller waits on a binder call or an event, and pairs a soundbar as the Bluetooth stack would.
 */
package com.xiaomi.mitv.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

public final class Host {
    private static final long LIMIT_MILLIS = 90000;

    /** Runs the main looper, its clock moving on, until the condition holds. */
    public static void runUntil(BooleanSupplier condition) throws TimeoutException, InterruptedException {
        long end = System.currentTimeMillis() + LIMIT_MILLIS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new TimeoutException("the host waited too long");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the call from a client thread, as a binder call comes in, and waits for its answer. */
    public static <T> T call(Callable<T> call) throws Exception {
        final FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "client").start();
        runUntil(task::isDone);
        return task.get();
    }

    /** A soundbar with this name, bonded with this TV. */
    public static BluetoothDevice pairedSoundBar(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return device;
    }

    /** The bond with this device completes, and the Bluetooth stack tells the apps. */
    public static void bondCompleted(Context context, BluetoothDevice device) {
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The broadcast carries no EXTRA_PREVIOUS_BOND_STATE in this stub, unlike Android, whose
        // bond-state broadcast always includes it.
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
    }
}
