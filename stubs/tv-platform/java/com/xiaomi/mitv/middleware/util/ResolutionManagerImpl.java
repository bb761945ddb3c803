/*
 * Stand-in for the TV platform's display output (a host, not rebuilt): the class that
 * ResolutionManager.instance() loads by name. It keeps the resolution it was told.
 */
package com.xiaomi.mitv.middleware.util;

public class ResolutionManagerImpl extends ResolutionManager {
    private static int sResolution;

    @Override
    public void setResolution(int resolution) {
        sResolution = resolution;
    }

    @Override
    public int getResolution() {
        return sResolution;
    }
}
