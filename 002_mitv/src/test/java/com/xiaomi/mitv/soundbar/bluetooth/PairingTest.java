/*
 * Checks how the app answers the Bluetooth system's pairing and bond broadcasts. Robolectric
 * shadows of BluetoothDevice show what the app confirmed, and the soundbar settings show what it
 * stored. One test sends pairing requests for the stored soundbar and for another device and
 * expects only the first to be confirmed. The other binds SoundBarService so that its monitor
 * runs, completes a bond with a device that carries the soundbar name, and checks the settings
 * written.
 */
package com.xiaomi.mitv.soundbar.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.xiaomi.mitv.host.Host;
import com.xiaomi.mitv.soundbar.SoundBarService;
import com.xiaomi.mitv.soundbar.SoundBarServiceTest;
import com.xiaomi.mitv.soundbar.provider.SoundBarORM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** A3: pairing of the stored soundbar is confirmed, and bond changes are recorded. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void pairingRequest(BluetoothDevice device) {
        // Sends the system's pairing-request broadcast, then runs the main looper for a second so
        // that registered receivers have handled it before the caller checks.
        app.sendBroadcast(new Intent("android.bluetooth.device.action.PAIRING_REQUEST")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void onlyTheStoredSoundBarIsConfirmed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bar = adapter.getRemoteDevice("00:11:22:33:44:77");
        // Neither device is bonded or named, so only the stored address tells the two apart.
        BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:88");
        SoundBarORM.addSetting(app, SoundBarORM.addressName, bar.getAddress());

        pairingRequest(bar);
        pairingRequest(other);

        assertTrue(shadowOf(bar).getPairingConfirmation());
        // Null rather than false: no confirmation was made at all for the device that is not
        // stored.
        assertNull(shadowOf(other).getPairingConfirmation());
    }

    @Test
    public void bondOfANamedSoundBarIsRecorded() throws Exception {
        BluetoothDevice bar = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        shadowOf(bar).setName(SoundBarORM.Mibar_identify_name_default_value);
        // The app starts the monitor itself, when the soundbar service is first bound.
        SoundBarServiceTest.forgetSingletons();
        Robolectric.setupService(SoundBarService.class).onBind(new Intent(SoundBarService.ACTION_SOUNDBAR));
        Host.bondCompleted(app, bar);
        // Runs the looper so that the bond broadcast reaches the receiver before the settings are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bar.getAddress(), SoundBarORM.getSettingValue(app, SoundBarORM.addressName));
        // The bonded address itself becomes a settings key, with the value "1".
        assertEquals("1", SoundBarORM.getSettingValue(app, bar.getAddress()));
    }
}
