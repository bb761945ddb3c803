/*
 * Calls the library's entry points the way a TV app does. It checks that TvContext returns the
 * default manager for each service name and null for unknown ones, that fetchers are cached per
 * context, and that screen saver calls reach the TV service only when that service is available.
 * It also checks that Gaia answers arrive through its callback, that the resolution and
 * screen-region singletons keep what was set, and that TvConstTranslate names codes and falls back
 * for unknown ones.
 */
package com.xiaomi.mitv.middleware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;

import com.xiaomi.mitv.middleware.impl.PlatformStandIns;
import com.xiaomi.mitv.middleware.impl.TvServiceStandIn;
import com.xiaomi.mitv.middleware.soundbar.GaiaSoundBarManager;
import com.xiaomi.mitv.middleware.util.ResolutionManager;
import com.xiaomi.mitv.middleware.util.ScreenRegionManager;
import com.xiaomi.mitv.middleware.util.TvConstTranslate;
import com.xiaomi.mitv.middleware.util.TvUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.util.ArrayList;
import java.util.List;

/** M1, M2, M4, M6, M7: the library's entry points as a TV app calls them. */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareJobsTest {

    @Test
    public void tvContextHandsOutTheDefaultManagers() {
        TvContext ctx = TvContext.getInstance();
        InputSourceManager source = (InputSourceManager) ctx.getService(TvContext.SOURCE_SERVICE);
        assertEquals(InputSourceManager.E_INPUT_SOURCE_STORAGE, source.getCurrentSource());
        assertTrue(ctx.getService(TvContext.ATV_SERVICE) instanceof AtvManager);
        assertNotNull(((PlayerManager) ctx.getService(TvContext.PLAYER_SERVICE)).createTvPlayer());
        assertTrue(ctx.getService(TvContext.CEC_SERVICE) instanceof CecManager);
        assertTrue(ctx.getService(TvContext.T3D_SERVICE) instanceof ThreeDimensionManager);
        // Without a TV backend the settings manager reports -1 for the backlight.
        assertEquals(-1, ((TvSettingsManager) ctx.getService(TvContext.SETTING_SERVICE)).getBacklight());
        assertEquals(TvContext.VENDOR_COMPANY_QCOM,
                ((TvConfigManager) ctx.getService(TvContext.CONFIG_SERVICE)).getHardwarePlatform());
        // A known service name with no registered manager gives null, the same as an unknown name.
        assertNull(ctx.getService(TvContext.PLAYERASSISTANT_SERVICE));
        assertNull(ctx.getService("no-such-service"));
    }

    @Test
    public void serviceFetcherCachesWhatItCreatesPerContext() {
        // The context is built directly rather than taken from getInstance, so its cache starts
        // empty.
        TvContext ctx = new TvContextDefaultImpl();
        final List<Object> created = new ArrayList<Object>();
        // registerService is static and so adds the fetcher for every context. The cache itself,
        // though, belongs to the context that asks for the service.
        TvContext.registerService("cached", new TvContext.ServiceFetcher() {
            @Override
            public Object createService(TvContext c) {
                Object o = new Object();
                created.add(o);
                return o;
            }
        });
        Object first = ctx.getService("cached");
        assertSame(first, ctx.getService("cached"));
        // A second creation would have added a second object, so a size of 1 proves the second
        // lookup hit the cache.
        assertEquals(1, created.size());
    }

    @Test
    public void screenSaverReachesTheTvService() {
        // register() must come before the manager is built so its calls land on
        // PlatformStandIns.TV_SERVICE, whose public fields are checked afterwards.
        PlatformStandIns.register();
        TvServiceStandIn tv = PlatformStandIns.TV_SERVICE;
        ScreenSaverManager ssm = new ScreenSaverManager();
        ssm.setScreenSaverTimeout(300);
        ssm.setScreenSaverEnable(true);
        ssm.postSystemShutdownDelayed(5000, true);
        ssm.postSystemSleepDelayed(7000);
        assertEquals(300, tv.screenSaverTimeout);
        assertTrue(tv.screenSaverEnabled);
        assertEquals(5000, tv.shutdownDelay);
        assertTrue(tv.shutdownConfirm);
        assertEquals(7000, tv.sleepDelay);
    }

    @Test
    public void screenSaverWithoutTvServiceDoesNothing() {
        // With the service marked unavailable, the manager has nothing to call.
        ShadowServiceManager.setServiceAvailability(TvUtils.TvService, false);
        // -5 is a sentinel. If it survives the calls below, setScreenSaverTimeout did not reach
        // the service.
        PlatformStandIns.TV_SERVICE.screenSaverTimeout = -5;
        ScreenSaverManager ssm = new ScreenSaverManager();
        ssm.setScreenSaverTimeout(300);
        ssm.postSystemSleepDelayed(7000);
        assertEquals(-5, PlatformStandIns.TV_SERVICE.screenSaverTimeout);
    }

    @Test
    public void gaiaSoundBarAnswersThroughItsCallback() throws Exception {
        final List<String> heard = new ArrayList<String>();
        GaiaSoundBarManager gsm = GaiaSoundBarManager.getInstance(RuntimeEnvironment.getApplication(),
                new RecordingCallBack(heard));
        gsm.setVolume(12);
        gsm.getVolume();
        gsm.setSource(GaiaSoundBarManager.AUDIO_SOURCE_MASK_SPDIF);
        gsm.getCurrentSource();
        // 0x10 is expected to be refused, so the last thing heard is a failed setSource.
        gsm.setSource(0x10);
        assertTrue(heard.contains("volume=12"));
        assertTrue(heard.contains("source=" + GaiaSoundBarManager.AUDIO_SOURCE_MASK_SPDIF));
        assertEquals("setSource=false", heard.get(heard.size() - 1));
    }

    @Test
    public void resolutionAndScreenRegionKeepWhatWasSet() {
        ResolutionManager.instance().setResolution(4);
        assertEquals(4, ResolutionManager.instance().getResolution());
        ScreenRegionManager.instance().setScreenOutputRect(new Rect(10, 20, 1910, 1060));
        Rect out = new Rect();
        ScreenRegionManager.instance().getScreenOutputRect(out);
        // Rect equality compares all four edges, so the stored rectangle must come back unchanged.
        assertEquals(new Rect(10, 20, 1910, 1060), out);
    }

    @Test
    public void constTranslateNamesCodesAndFallsBack() {
        assertEquals("SOURCE_HDMI1", TvConstTranslate.getInputSourceName(InputSourceManager.E_INPUT_SOURCE_HDMI));
        // HDMI4 has no name in the table and falls back to SOURCE_UNSUPPORT; SPDIF code 3 likewise
        // falls back to "unknown".
        assertEquals("SOURCE_UNSUPPORT", TvConstTranslate.getInputSourceName(InputSourceManager.E_INPUT_SOURCE_HDMI4));
        assertEquals("sports", TvConstTranslate.getSceneModeName(6));
        assertEquals("DVBT", TvConstTranslate.getDtvRouteName(2));
        assertEquals("unknown", TvConstTranslate.getSPDIFOutName(3));
    }

    static class RecordingCallBack implements GaiaSoundBarManager.GaiaCommandCallBack {
        final List<String> heard;
        RecordingCallBack(List<String> heard) { this.heard = heard; }
        public void connected() { heard.add("connected"); }
        public void disConnected() { heard.add("disConnected"); }
        public void onChangedVolume(boolean success) { heard.add("changed=" + success); }
        public void onSetSource(boolean success) { heard.add("setSource=" + success); }
        public void onAvailableSource(byte availables) { heard.add("available=" + availables); }
        public void onGetCurrentSource(int source) { heard.add("source=" + source); }
        public void onGetVolume(int volume) { heard.add("volume=" + volume); }
        public void onSetVolume(int volume) { heard.add("setVolume=" + volume); }
        public void onFail(int arg1) { heard.add("fail=" + arg1); }
        public void subWooferConnected(boolean conned) { heard.add("subwoofer=" + conned); }
        public void log(String msg) { heard.add(msg); }
        public void deviceFound() { heard.add("found"); }
    }
}
