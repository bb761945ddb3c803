/*
 * Registers the TV platform's two system-service stand-ins under their names, as the platform's
 * system server would; under Robolectric through ShadowServiceManager.
 */
package com.xiaomi.mitv.middleware.impl;

import com.xiaomi.mitv.middleware.ITvService;
import com.xiaomi.mitv.middleware.soundbar.ISoundBarManager;
import com.xiaomi.mitv.middleware.soundbar.SoundBarManager;
import com.xiaomi.mitv.middleware.util.TvUtils;

import org.robolectric.shadows.ShadowServiceManager;

public final class PlatformStandIns {
    public static final TvServiceStandIn TV_SERVICE = new TvServiceStandIn();
    public static final SoundBarServiceStandIn SOUND_BAR_SERVICE = new SoundBarServiceStandIn();

    public static void register() {
        ShadowServiceManager.addBinderService(TvUtils.TvService, ITvService.class, TV_SERVICE);
        ShadowServiceManager.addBinderService(SoundBarManager.Context_SOUNDBAR_SERVICE, ISoundBarManager.class, SOUND_BAR_SERVICE);
    }
}
