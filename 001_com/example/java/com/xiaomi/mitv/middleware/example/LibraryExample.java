/*
 * Walks the middleware library through a TV app's usual calls under Robolectric and prints each
 * answer. TvContext hands out managers by service name, and they are cast to their manager types.
 * The screen saver and soundbar managers talk to platform services that
 * PlatformStandIns.register() installs, so that call has to come before them. Soundbar changes
 * show up twice: once through the getters and once through the tracker or Gaia callback as they
 * fire. The ethernet, resolution and screen-region steps store values in process-wide managers and
 * read them straight back.
 */
package com.xiaomi.mitv.middleware.example;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import com.android.ethernet.EthernetDeviceInfo;
import com.android.ethernet.EthernetManager;
import com.xiaomi.mitv.middleware.InputSourceManager;
import com.xiaomi.mitv.middleware.ScreenSaverManager;
import com.xiaomi.mitv.middleware.TvConfigManager;
import com.xiaomi.mitv.middleware.TvContext;
import com.xiaomi.mitv.middleware.TvSettingsManager;
import com.xiaomi.mitv.middleware.impl.PlatformStandIns;
import com.xiaomi.mitv.middleware.soundbar.GaiaSoundBarManager;
import com.xiaomi.mitv.middleware.soundbar.SoundBarManager;
import com.xiaomi.mitv.middleware.soundbar.SoundBarStateTracker;
import com.xiaomi.mitv.middleware.util.ResolutionManager;
import com.xiaomi.mitv.middleware.util.ScreenRegionManager;
import com.xiaomi.mitv.middleware.util.TvConstTranslate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The README's example of the middleware library: under Robolectric it registers the TV
 * platform's stand-ins as the platform would, then uses the library as a TV app does and prints
 * what each call returns.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void run() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Without this registration the screen saver calls reach no TV service and
        // SoundBarManager.getInstance can return null, as the tests show, so it must run before
        // any manager below is used.
        PlatformStandIns.register();

        TvContext tv = TvContext.getInstance();
        InputSourceManager source = (InputSourceManager) tv.getService(TvContext.SOURCE_SERVICE);
        int current = source.getCurrentSource();
        // Prints the raw code next to its translated name; codes with no name fall back to a
        // generic label such as SOURCE_UNSUPPORT.
        print("input source", current + " = " + TvConstTranslate.getInputSourceName(current));
        TvConfigManager config = (TvConfigManager) tv.getService(TvContext.CONFIG_SERVICE);
        print("hardware platform", config.getHardwarePlatform());
        TvSettingsManager settings = (TvSettingsManager) tv.getService(TvContext.SETTING_SERVICE);
        print("SPDIF state", TvConstTranslate.getSPDIFOutName(settings.getSPDIFState()));

        ScreenSaverManager screenSaver = new ScreenSaverManager();
        screenSaver.setScreenSaverTimeout(600);
        screenSaver.postSystemSleepDelayed(3600000);
        // These values are read straight from the fields of the registered TV service, which shows
        // the manager's calls arrived there: 600 and 3600000 are expected.
        print("TvService screen saver timeout", PlatformStandIns.TV_SERVICE.screenSaverTimeout);
        print("TvService sleep delay", PlatformStandIns.TV_SERVICE.sleepDelay);

        // The tracker receives each change as an operator and result pair, for example
        // SET_DEFAULT_VOLUME with 12, followed by SOUNDBAR_STATE_CHANGED with the connected state.
        SoundBarManager soundBar = SoundBarManager.getInstance(ctx, new SoundBarStateTracker() {
            @Override
            public void onStateChanged(int operator, int result, Bundle b) {
                print("soundbar tracker", "operator=" + operator + " result=" + result + (b == null ? "" : " " + b));
            }
        });
        soundBar.setDefaultVolume(12);
        soundBar.enableSoundBar(true);
        soundBar.setFlag("night_mode", "on");
        print("soundbar default volume", soundBar.getDefaultVolume());
        print("soundbar state", soundBar.getState());
        print("soundbar flag night_mode", soundBar.getFlag("night_mode"));

        // Gaia calls return nothing here; every answer comes back only through PrintingCallBack,
        // so these lines print only what the callback reports.
        GaiaSoundBarManager gaia = GaiaSoundBarManager.getInstance(ctx, new PrintingCallBack());
        gaia.setVolume(15);
        gaia.changeVolume(2);
        gaia.getVolume();
        gaia.getAvailableSources();
        gaia.setSource(GaiaSoundBarManager.AUDIO_SOURCE_MASK_SPDIF);
        gaia.getCurrentSource();

        // instance() returns null for a null context, so this relies on the Robolectric
        // application being available.
        EthernetManager eth = EthernetManager.instance(ctx);
        EthernetDeviceInfo info = new EthernetDeviceInfo();
        info.setIfName("eth0");
        info.setConnectMode(EthernetDeviceInfo.ETHERNET_CONN_MODE_MANUAL);
        info.setIpAddress("192.168.31.20");
        info.setRouteAddr("192.168.31.1");
        info.setNetMask("255.255.255.0");
        eth.setState(EthernetManager.ETHERNET_STATE_ENABLED);
        // The interface is enabled first, then given a manual address, so the saved config and
        // DHCP info read below reflect this device info.
        eth.updateDevInfo(info);
        print("ethernet interfaces", Arrays.toString(eth.getDeviceNameList()));
        print("ethernet state", eth.getState());
        print("ethernet saved mode", eth.getSavedConfig().getConnectMode());
        print("ethernet DHCP info", eth.getDhcpInfo());
        print("ethernet MAC of lo", eth.getMacAddress("lo"));

        // The resolution is an opaque code that the manager only stores and returns.
        ResolutionManager.instance().setResolution(3);
        print("resolution", ResolutionManager.instance().getResolution());
        ScreenRegionManager.instance().setScreenOutputRect(new Rect(0, 0, 1920, 1080));
        Rect region = new Rect();
        // The result is written into the Rect passed in rather than returned, so the caller must
        // supply one.
        ScreenRegionManager.instance().getScreenOutputRect(region);
        // toShortString gives the form [left,top][right,bottom], here [0,0][1920,1080].
        print("screen region", region.toShortString());
    }

    static void print(String what, Object value) {
        System.out.println(what + ": " + value);
    }

    static class PrintingCallBack implements GaiaSoundBarManager.GaiaCommandCallBack {
        public void connected() { print("gaia", "connected"); }
        public void disConnected() { print("gaia", "disconnected"); }
        public void onChangedVolume(boolean success) { print("gaia volume changed", success); }
        public void onSetSource(boolean success) { print("gaia source set", success); }
        /**
         * The byte is sign-extended before formatting, so a mask with its top bit set prints as
         * ffffff80 rather than 80.
         */
        public void onAvailableSource(byte availables) { print("gaia available sources", "0x" + Integer.toHexString(availables)); }
        public void onGetCurrentSource(int source) { print("gaia current source", "0x" + Integer.toHexString(source)); }
        public void onGetVolume(int volume) { print("gaia volume", volume); }
        public void onSetVolume(int volume) { print("gaia volume set", volume); }
        public void onFail(int arg1) { print("gaia fail", arg1); }
        public void subWooferConnected(boolean conned) { print("gaia subwoofer", conned); }
        public void log(String msg) { print("gaia log", msg); }
        public void deviceFound() { print("gaia", "device found"); }
    }
}
