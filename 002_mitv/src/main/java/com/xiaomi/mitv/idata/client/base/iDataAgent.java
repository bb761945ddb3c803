/*
 * Declares what every client agent must provide: collect data into a builder, take configuration
 * values, run its diagnosis and name its client app. mContext is left for subclasses to fill.
 */
package com.xiaomi.mitv.idata.client.base;

import android.content.ContentValues;
import android.content.Context;

/**
 * A client's agent of the iData centre: it collects its data when the centre asks.
 */
public abstract class iDataAgent {
    /** Key of the client's id in a report. */
    public static final String ClientID = "client_id";

    protected Context mContext;

    public abstract void onDataCollect(StringBuilder data);

    public abstract void onConfiguration(ContentValues jsonData);

    public abstract void onDiagnosis();

    public abstract String getClientAppID();
}
