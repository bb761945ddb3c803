/*
 * Tests the soundbar client against its service, and the firmware checksum DfuCrc. Before each
 * test the process-wide SoundBarManager is cleared, so every getInstance call builds a fresh
 * manager with the current tracker and service availability. The checksum is compared with a slow
 * bit-by-bit version written here, for a known buffer and for a file. For the file, the test
 * expects the result for the file's bytes with four 0xFF bytes in front.
 */
package com.xiaomi.mitv.middleware.soundbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.xiaomi.mitv.middleware.impl.PlatformStandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** M3 and M8: the sound_bar_service client and the firmware checksum. */
@RunWith(RobolectricTestRunner.class)
public class SoundBarTest {

    @Before
    public void forgetProcessWideInstance() throws Exception {
        // Without this reset a manager cached by an earlier test would be returned, and
        // noServiceMeansNoManager could not see getInstance return null.
        Field f = SoundBarManager.class.getDeclaredField("_instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void managerControlsTheServiceAndTrackerHearsChanges() throws Exception {
        PlatformStandIns.register();
        final List<String> heard = new ArrayList<String>();
        SoundBarStateTracker tracker = new SoundBarStateTracker() {
            @Override
            public void onStateChanged(int operator, int result, Bundle b) {
                heard.add(operator + ":" + result);
            }
        };
        SoundBarManager sbm = SoundBarManager.getInstance(RuntimeEnvironment.getApplication(), tracker);
        sbm.setDefaultVolume(9);
        sbm.enableSoundBar(true);
        sbm.setFlag("night", "on");
        assertEquals(9, sbm.getDefaultVolume());
        assertEquals(SoundBarManager.SOUNDBAR_CONNECTED, sbm.getState());
        assertEquals("on", sbm.getFlag("night"));
        assertEquals(SoundBarManager.SET_DEFAULT_VOLUME + ":9", heard.get(0));
        // The tracker hears the volume change first, then the state change to connected.
        assertEquals(SoundBarManager.SOUNDBAR_STATE_CHANGED + ":" + SoundBarManager.SOUNDBAR_CONNECTED, heard.get(1));
    }

    @Test
    public void noServiceMeansNoManager() throws Exception {
        ShadowServiceManager.setServiceAvailability(SoundBarManager.Context_SOUNDBAR_SERVICE, false);
        assertNull(SoundBarManager.getInstance(RuntimeEnvironment.getApplication()));
        assertNull(SoundBarManager.getInstance(RuntimeEnvironment.getApplication(), new SoundBarStateTracker()));
    }

    /** A plain shift-register CRC with the polynomial of DfuCrc's table, one bit at a time. */
    private static long bitwise(byte[] data) {
        long crc = 0;
        // Bytes are taken in pairs starting from the end of the buffer, and the two bytes of each
        // pair in order. An odd length would reach index -1 and throw.
        for (int i = data.length; i > 0; i -= 2) {
            for (int k = i - 2; k < i; k++) {
                for (int bit = 7; bit >= 0; bit--) {
                    long top = crc >>> 31;
                    // Each data bit is shifted in at the bottom with no zero padding. For {0x12,
                    // 0x34} no bit reaches the top in 16 shifts, so the result is 0x1234, as the
                    // first assertion expects.
                    crc = ((crc << 1) | ((data[k] >> bit) & 1)) & 0xFFFFFFFFL;
                    if (top == 1) crc ^= 0xDB710641L;
                }
            }
        }
        return crc;
    }

    @Test
    public void crcOfKnownBuffers() throws Exception {
        // This case is small enough to check by hand, so it does not rely on bitwise().
        assertEquals(0x1234L, DfuCrc.crc(new byte[] {0x12, 0x34}));
        byte[] data = new byte[64];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 37 + 11);
        assertEquals(bitwise(data), DfuCrc.crc(data));

        File f = File.createTempFile("firmware", ".dfu");
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        byte[] withPrefix = new byte[data.length + 4];
        System.arraycopy(data, 0, withPrefix, 4, data.length);
        for (int i = 0; i < 4; i++) withPrefix[i] = (byte) 0xFF;
        // Because pairs are processed from the end, the four 0xFF bytes at the front are folded in
        // last.
        assertEquals(bitwise(withPrefix), DfuCrc.fileCrc(f));
    }
}
