/*
 * Runs a firmware update through UpdateService against the simulated soundbar at ADDRESS, and
 * follows it through the progress values that the service reports to a registered
 * ISoundBarStateTracker. setUp clears the singletons, pairs and stores the bar, starts the service
 * and registers the tracker on the binder it returns. One test sends a generated image and checks
 * what the bar received and which version it runs afterwards; the other starts the service with a
 * path to a file that does not exist.
 */
package com.xiaomi.mitv.soundbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.xiaomi.mitv.host.Host;
import com.xiaomi.mitv.host.ShadowSoundBarDevice;
import com.xiaomi.mitv.soundbar.api.IDFUUpdate;
import com.xiaomi.mitv.soundbar.api.ISoundBarStateTracker;
import com.xiaomi.mitv.soundbar.provider.SoundBarORM;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A2: a firmware update through UpdateService. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    static final String ADDRESS = "00:11:22:33:44:66";

    static class Tracker extends ISoundBarStateTracker.Stub {
        /**
         * Keeps every onProgress value in call order; a copy-on-write list lets the polling thread
         * read it without locking while values are added.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        public void onProgress(int step) { progress.add(step); }
        public void log(String message) { }
        public void connected() { }
        public void disConnected() { }
    }

    private Application app;
    private UpdateService service;
    private Tracker tracker = new Tracker();

    @Before
    public void setUp() throws Exception {
        SoundBarServiceTest.forgetSingletons();
        app = RuntimeEnvironment.getApplication();
        Host.pairedSoundBar(ADDRESS, SoundBarORM.Mibar_identify_name_default_value);
        SoundBarORM.addSetting(app, SoundBarORM.addressName, ADDRESS);
        service = Robolectric.setupService(UpdateService.class);
        IDFUUpdate.Stub.asInterface(service.onBind(new Intent(UpdateService.ACTION_UPDATE))).registerStateTracker(tracker);
    }

    /**
     * Writes size bytes of the repeating pattern (i * 31 + 7) cut to a byte (7, 38, 69, ...), so a
     * lost, extra or misplaced byte changes the image's CRC.
     */
    static File firmware(File dir, int size) throws Exception {
        File f = new File(dir, "soundbar.dfu");
        byte[] image = new byte[size];
        for (int i = 0; i < size; i++) image[i] = (byte) (i * 31 + 7);
        FileOutputStream out = new FileOutputStream(f);
        out.write(image);
        out.close();
        return f;
    }

    @Test
    public void updateReachesOneHundredAndTheSoundBarRunsTheNewVersion() throws Exception {
        File image = firmware(app.getCacheDir(), 1000);
        // Binds again, this time with an empty Intent, and expects the same update interface back
        // to make the request on.
        IDFUUpdate.Stub.asInterface(service.onBind(new Intent())).requestDFUUpdate(image.getPath(), "1.0.9", true);
        // Waits until both 100 and 200 have appeared and 100 is the latest report, so the update
        // has fully ended before the bar is inspected.
        Host.runUntil(() -> tracker.progress.contains(100) && tracker.progress.contains(200)
                && tracker.progress.get(tracker.progress.size() - 1) == 100);
        ShadowSoundBarDevice.SoundBar bar = ShadowSoundBarDevice.soundBar(ADDRESS);
        // All 1000 bytes reached the bar and its CRC matched (result 2); it rebooted from 0x0108
        // into 0x0109, which the service is expected to store as "1.0.9".
        assertEquals(1000, bar.dfuBytesReceived);
        assertEquals(2, bar.dfuResult);
        assertEquals(0x0109, bar.version);
        assertEquals("1.0.9", SoundBarORM.getSettingValue(app, SoundBarORM.dfuCurrentVersion));
        // 200 has to come before the final 100.
        assertTrue(tracker.progress.indexOf(200) < tracker.progress.lastIndexOf(100));
    }

    @Test
    public void missingFileEndsInMinusOne() throws Exception {
        // No looper run follows this call, so the -1 has to be reported before onStartCommand
        // returns.
        service.onStartCommand(new Intent(UpdateService.ACTION_UPDATE)
                .putExtra(UpdateService.EXTRA_PATH, new File(app.getCacheDir(), "none.dfu").getPath()), 0, 1);
        assertEquals(Integer.valueOf(-1), tracker.progress.get(tracker.progress.size() - 1));
    }
}
