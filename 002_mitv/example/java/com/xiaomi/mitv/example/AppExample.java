/*
 * Acts as the host for the app under Robolectric. It pairs a soundbar, points the iData centre's
 * settings at a local upload server, and creates the centre service that the provider started. It
 * then binds the soundbar and update services directly, reads back their answers, and runs a
 * firmware update until the soundbar reconnects after rebooting and reports 100. Finally it
 * reports data, a counter and feedback, and waits until the upload server has received posts about
 * the app.
 */
package com.xiaomi.mitv.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.xiaomi.mitv.host.Host;
import com.xiaomi.mitv.host.ShadowSoundBarDevice;
import com.xiaomi.mitv.host.UploadServer;
import com.xiaomi.mitv.idata.server.iDataCenterService;
import com.xiaomi.mitv.idata.util.Counter;
import com.xiaomi.mitv.idata.util.iDataAPI;
import com.xiaomi.mitv.soundbar.IMiSoundDevice;
import com.xiaomi.mitv.soundbar.SoundBarService;
import com.xiaomi.mitv.soundbar.UpdateService;
import com.xiaomi.mitv.soundbar.api.IDFUUpdate;
import com.xiaomi.mitv.soundbar.api.ISoundBarManager2;
import com.xiaomi.mitv.soundbar.api.ISoundBarStateTracker;
import com.xiaomi.mitv.soundbar.provider.SoundBarORM;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The README's start of 002_mitv: the app runs under Robolectric from its own manifest, and this
 * does only the host's part, printing what the app answers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {
    /**
     * The same address is used to pair, to store in the app's settings, and to look up the
     * simulated device at the end.
     */
    private static final String SOUNDBAR = "00:1A:7D:DA:71:13";

    static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }

    static String answer(Bundle b) {
        // An error entry takes precedence over any result. A bundle with neither prints "null".
        return b.containsKey("error") ? "error" : String.valueOf(b.get("result"));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // The Bluetooth stack: a soundbar bonded with this TV, its address stored by the app.
        Host.pairedSoundBar(SOUNDBAR, SoundBarORM.Mibar_identify_name_default_value);
        SoundBarORM.addSetting(app, SoundBarORM.addressName, SOUNDBAR);

        // The upload server, and the centre's settings pointing at it.
        UploadServer server = new UploadServer();
        // Each pair is a settings name and a path on the upload server. The diagnosis URL shares
        // the egg path.
        String[][] urls = {{"server_url", "/api/egg/1"}, {"server_feedback_url", "/api/feedback/1"},
                {"server_diagnosis_url", "/api/egg/1"}, {"server_configuration_url", UploadServer.CONFIG_PATH},
                {"server_count_url", "/api/status/counter/1"}};
        for (String[] url : urls) {
            ContentValues cv = new ContentValues();
            cv.put("name", url[0]);
            cv.put("value", server.url(url[1]));
            // This insert reaches the centre's provider, whose onCreate starts iDataCenterService.
            app.getContentResolver().insert(iDataAPI.SETTINGS_CONTENT_URI, cv);
        }
        // Reached by these calls, the centre's provider started the centre; the system creates it.
        Robolectric.buildService(iDataCenterService.class, shadowOf(app).getNextStartedService()).create();

        // The service is bound by calling onBind directly, and asInterface wraps the binder it
        // returns.
        ISoundBarManager2 soundBar = ISoundBarManager2.Stub.asInterface(
                Robolectric.setupService(SoundBarService.class).onBind(new Intent(SoundBarService.ACTION_SOUNDBAR)));
        print("soundbar module version", answer(Host.call(() -> soundBar.requestModuleVersion())));
        print("soundbar volume", answer(Host.call(() -> soundBar.getVolume())));
        // The volume is printed before and after this step, so the change is visible.
        print("soundbar volume up", answer(Host.call(() -> soundBar.changeVolume(IMiSoundDevice.SOUNDBAR_VOL_INCRESE))));
        print("soundbar volume", answer(Host.call(() -> soundBar.getVolume())));
        print("soundbar EQ set to rock", answer(Host.call(() -> soundBar.setEQControl(IMiSoundDevice.EQ_ROCK))));
        print("soundbar EQ", answer(Host.call(() -> soundBar.getEQControl())));
        print("soundbar subwoofer connected", answer(Host.call(() -> soundBar.isSubWooferConnected(true))));
        print("soundbar volume steps", answer(Host.call(() -> soundBar.getVolumeNoOfStep())));

        File image = new File(app.getCacheDir(), "soundbar.dfu");
        // A 2400-byte image with a fixed pattern, i * 13 + 5 per byte, so every run sends the same
        // data.
        byte[] bytes = new byte[2400];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 13 + 5);
        FileOutputStream out = new FileOutputStream(image);
        out.write(bytes);
        out.close();

        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        // Stays -1 until the tracker sees a connection after progress 200 has been reported.
        final AtomicInteger reconnectedAt = new AtomicInteger(-1);
        IDFUUpdate update = IDFUUpdate.Stub.asInterface(
                Robolectric.setupService(UpdateService.class).onBind(new Intent(UpdateService.ACTION_UPDATE)));
        update.registerStateTracker(new ISoundBarStateTracker.Stub() {
            public void onProgress(int step) { progress.add(step); print("update progress", step); }
            public void log(String message) { }
            public void connected() {
                // Records how many progress steps have arrived at the moment of reconnection. For
                // example, if 200 is the seventh step, this stores 7, and the wait below looks for
                // a 100 from index 7 onward.
                if (progress.contains(200)) reconnectedAt.set(progress.size());
                print("update tracker", "soundbar connected");
            }
            public void disConnected() { print("update tracker", "soundbar disconnected"); }
        });
        update.requestDFUUpdate(image.getPath(), "1.0.9", false);
        // The update ends with the 100 that follows the soundbar's reconnection after its reboot.
        Host.runUntil(() -> reconnectedAt.get() >= 0 && progress.subList(reconnectedAt.get(), progress.size()).contains(100)
                || progress.contains(-1));
        print("soundbar firmware now", SoundBarORM.getSettingValue(app, SoundBarORM.dfuCurrentVersion)
                + " (image bytes received " + ShadowSoundBarDevice.soundBar(SOUNDBAR).dfuBytesReceived + ")");

        // Report and count are sent without a result; sendFeedback returns a value, which is
        // printed.
        iDataAPI.reportSend(app, "com.example.tvapp", "YOUR_APP_KEY", "watched", "{\"channel\":\"news\",\"minutes\":42}");
        Counter.count(app, "com.example.tvapp", "YOUR_APP_KEY", "launch", 1);
        print("feedback stored", iDataAPI.sendFeedback(app, "com.example.tvapp", "YOUR_APP_KEY", "remote",
                "Remote", "The remote pairs slowly", "", "user@example.com", "{}"));
        Host.runUntil(() -> {
            for (String[] post : server.posts()) {
                // The wait ends on the first post that names the app or carries the reported
                // channel field.
                if (post[1].contains("com.example.tvapp") || post[1].contains("\"channel\"")) return true;
            }
            return false;
        });
        // Gives later posts half a second to arrive before the server's list is printed.
        Thread.sleep(500);
        for (String[] post : server.posts()) {
            print("upload server received " + post[0], post[1]);
        }
        // The server is stopped only after every post has been printed.
        server.stop();
    }
}
