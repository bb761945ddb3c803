/*
 * Stand-in for the TV platform's display output (a host, not rebuilt): the class that
 * ScreenRegionManager.instance() loads by name. It keeps the visible region it was told.
 */
package com.xiaomi.mitv.middleware.util;

import android.graphics.Rect;

public class ScreenRegionManagerImpl extends ScreenRegionManager {
    private static final Rect sRegion = new Rect();

    @Override
    public void setScreenOutputRect(Rect rect) {
        sRegion.set(rect);
    }

    @Override
    public void getScreenOutputRect(Rect rect) {
        rect.set(sRegion);
    }
}
