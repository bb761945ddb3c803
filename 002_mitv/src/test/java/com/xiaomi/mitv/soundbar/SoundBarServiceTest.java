/*
 * Drives SoundBarService under Robolectric through the ISoundBarManager2 binder interface, with
 * the simulated soundbar from ShadowSoundBarDevice at the far end of each RFCOMM link. setUp
 * clears the static singletons, pairs and stores a soundbar at ADDRESS, starts the service and
 * binds to it. Each test then sets soundbar state and makes calls through Host.call, so the main
 * looper keeps running while a client thread waits. It checks the Bundle each call returns under
 * "result" or "error". The tests vary what is stored and what the system reports: no stored
 * address, an unbonded stored device, a dropped link, and a discovery that finds nothing.
 */
package com.xiaomi.mitv.soundbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.mitv.host.Host;
import com.xiaomi.mitv.host.ShadowSoundBarDevice;
import com.xiaomi.mitv.soundbar.api.ISoundBarManager2;
import com.xiaomi.mitv.soundbar.bluetooth.A2dpProfile;
import com.xiaomi.mitv.soundbar.bluetooth.BTDeviceMonitor;
import com.xiaomi.mitv.soundbar.provider.SoundBarORM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

/** A1: soundbar control through the bound SoundBarService. */
@RunWith(RobolectricTestRunner.class)
public class SoundBarServiceTest {
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * No bond state is ever set on this address until the bond test completes one through
     * Host.bondCompleted.
     */
    static final String UNBONDED = "00:11:22:33:44:66";
    /**
     * No name is ever set on this device in these tests, so it is a connected device the service
     * has to pass over.
     */
    static final String NAMELESS = "00:11:22:33:45:55";

    /**
     * Nulls static fields by reflection, so each test starts without a service instance, device
     * monitor or A2DP proxy left by an earlier test in the same JVM; UpdateServiceTest and
     * PairingTest call it too. If one of these fields is renamed, getDeclaredField throws
     * NoSuchFieldException and every setUp that calls this fails.
     */
    public static void forgetSingletons() throws Exception {
        clear(SoundBarServiceNative.class, "sInstance");
        clear(BTDeviceMonitor.class, "sThis");
        clear(A2dpProfile.class, "mBluetoothAdapter");
        clear(A2dpProfile.class, "mService");
    }

    /**
     * The null target works only because these fields are static; for an instance field, Field.set
     * would throw NullPointerException.
     */
    private static void clear(Class<?> singleton, String field) throws Exception {
        Field f = singleton.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    private ISoundBarManager2 soundBar;

    @Before
    public void setUp() throws Exception {
        // Cleared before the service is created, so the service builds fresh singletons against
        // this test's Robolectric application.
        forgetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        // The device is bonded and given the default soundbar name, and its address is stored,
        // before the service is set up, so the service finds both already in place.
        Host.pairedSoundBar(ADDRESS, SoundBarORM.Mibar_identify_name_default_value);
        SoundBarORM.addSetting(app, SoundBarORM.addressName, ADDRESS);
        SoundBarService service = Robolectric.setupService(SoundBarService.class);
        // onBind is called directly with ACTION_SOUNDBAR rather than through bindService, so no
        // ServiceConnection or looper pass is needed to get the binder.
        soundBar = ISoundBarManager2.Stub.asInterface(service.onBind(new Intent(SoundBarService.ACTION_SOUNDBAR)));
    }

    @Test
    public void readsChangesAndReadsBackTheVolume() throws Exception {
        // The shared SoundBar object for this address is what the simulated device answers from:
        // it starts at 7, the increase is expected to leave 8, and the stub clamps volume between
        // 0 and volumeSteps (32).
        ShadowSoundBarDevice.soundBar(ADDRESS).volume = 7;
        assertEquals(7, Host.call(() -> soundBar.getVolume()).getInt("result"));
        assertTrue(Host.call(() -> soundBar.changeVolume(IMiSoundDevice.SOUNDBAR_VOL_INCRESE)).getBoolean("result"));
        assertEquals(8, Host.call(() -> soundBar.getVolume()).getInt("result"));
        // The stub's default firmware version 0x0108 is expected back as the string "1.0.8".
        assertEquals("1.0.8", Host.call(() -> soundBar.requestModuleVersion()).getString("result"));
    }

    @Test
    public void soundBarConnectedInTheSystemIsUsedWhenNoneIsStored() throws Exception {
        // The stored address is overwritten, so the service has to pick the soundbar from the A2DP
        // devices that the system reports as connected.
        SoundBarORM.addSetting(RuntimeEnvironment.getApplication(), SoundBarORM.addressName, "");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Robolectric makes the A2DP proxy without running a real constructor; setProfileProxy
        // then makes the adapter hand this proxy to anyone who asks for the A2DP profile.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // A device whose name is not known yet comes first in the system's list.
        shadowOf(a2dp).addDevice(adapter.getRemoteDevice(NAMELESS), BluetoothProfile.STATE_CONNECTED);
        // setUp gave ADDRESS the soundbar name, so it is the device the service should choose;
        // volume 9, set only on it, proves that choice.
        shadowOf(a2dp).addDevice(adapter.getRemoteDevice(ADDRESS), BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        ShadowSoundBarDevice.soundBar(ADDRESS).volume = 9;
        assertEquals(9, Host.call(() -> soundBar.getVolume()).getInt("result"));
    }

    @Test
    public void storedSoundBarConnectsAsSoonAsItsBondCompletes() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // This device gets the soundbar name but no bond state, so the service has to bond with it
        // before it can connect.
        final BluetoothDevice bar = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(UNBONDED);
        shadowOf(bar).setName(SoundBarORM.Mibar_identify_name_default_value);
        SoundBarORM.addSetting(app, SoundBarORM.addressName, UNBONDED);
        ShadowSoundBarDevice.soundBar(UNBONDED).volume = 12;
        long start = System.currentTimeMillis();
        // getVolume runs on its own thread because it blocks until the bond and the connection
        // complete. Meanwhile this thread keeps the looper and the bond simulation going.
        final FutureTask<Bundle> call = new FutureTask<Bundle>(() -> soundBar.getVolume());
        new Thread(call).start();
        Host.runUntil(() -> {
            // Once the app has asked for the bond and confirmed it, the Bluetooth stack tells of it.
            if (Boolean.TRUE.equals(shadowOf(bar).getPairingConfirmation())) {
                // A pairing confirmation stays set once made, so this broadcast repeats on every
                // poll until the call finishes; repeated BOND_BONDED broadcasts must not disturb
                // the service.
                Host.bondCompleted(app, bar);
            }
            return call.isDone();
        });
        assertEquals(12, call.get().getInt("result"));
        // This measures wall time, not looper time: the call has to finish within 20 seconds,
        // although Host.runUntil would wait up to 90.
        assertTrue(System.currentTimeMillis() - start < 20000);
    }

    @Test
    public void droppedLinkFailsTheWaitingCall() throws Exception {
        final ShadowSoundBarDevice.SoundBar bar = ShadowSoundBarDevice.soundBar(ADDRESS);
        bar.answering = true;
        // A normal call first shows that the link is up and answered, so the later failure comes
        // from the drop and not from a connection that never formed.
        assertFalse(Host.call(() -> soundBar.getVolume()).containsKey("error"));
        // From here on the stub reads commands without answering them, so the next call can only
        // end through the dropped link.
        bar.answering = false;
        long start = System.currentTimeMillis();
        Bundle answer = Host.call(() -> {
            // Drops the link one second in, from a thread other than the client thread, while
            // getSafetyMode is still waiting for its reply.
            new Thread(() -> {
                try {
                    Thread.sleep(1000);
                    bar.dropLink();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            return soundBar.getSafetyMode();
        });
        assertTrue(answer.getBoolean("error"));
        // A failed call is expected to carry the error flag and no result key at all.
        assertFalse(answer.containsKey("result"));
        assertTrue(System.currentTimeMillis() - start < 20000);
    }

    @Test
    public void noSoundBarFoundFailsTheCall() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // With nothing stored and no A2DP devices set up, the only way for the waiting call to end
        // is a discovery that finishes without a soundbar.
        SoundBarORM.addSetting(app, SoundBarORM.addressName, "");
        final FutureTask<Bundle> call = new FutureTask<Bundle>(() -> soundBar.getVolume());
        new Thread(call).start();
        Host.runUntil(() -> {
            // The broadcast is sent on every poll, so one arrives whenever the service begins
            // waiting for it.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            return call.isDone();
        });
        assertTrue(call.get().getBoolean("error"));
    }
}
