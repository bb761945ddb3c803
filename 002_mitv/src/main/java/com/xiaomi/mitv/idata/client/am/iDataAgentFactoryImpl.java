/*
 * A single factory, created eagerly, returns a new iDataAgentPM for each context passed in and
 * keeps no other state.
 */
package com.xiaomi.mitv.idata.client.am;

import android.content.Context;

import com.xiaomi.mitv.idata.client.base.iDataAgent;

public class iDataAgentFactoryImpl {
    private static final iDataAgentFactoryImpl sInstance = new iDataAgentFactoryImpl();

    public static iDataAgentFactoryImpl instance() {
        return sInstance;
    }

    public iDataAgent createDataAgent(Context context) {
        return new iDataAgentPM(context);
    }
}
