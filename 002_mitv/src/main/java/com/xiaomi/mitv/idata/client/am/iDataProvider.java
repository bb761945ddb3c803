/*
 * Acts on queries only: every query builds a new agent, and the path chooses between collecting
 * data and running diagnosis. Insert, update and delete change nothing and report zero or null.
 */
package com.xiaomi.mitv.idata.client.am;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.xiaomi.mitv.idata.client.base.iDataAgent;

/**
 * The application manager's client provider, which the iData centre finds by its class name. A
 * query of /data has the agent collect; a query of /diagnosis runs its diagnosis.
 */
public class iDataProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No agent is kept between queries, so each query starts from a freshly created one.
        iDataAgent agent = iDataAgentPM.createInstance(getContext());
        String path = uri.getPath();
        if ("/data".equals(path)) {
            // The builder is discarded afterwards, so whatever the agent collects is not returned
            // to the caller.
            agent.onDataCollect(new StringBuilder());
        } else if ("/diagnosis".equals(path)) {
            agent.onDiagnosis();
        }
        // Every path, including unknown ones, returns an empty cursor with only an _id column.
        return new MatrixCursor(new String[] {"_id"});
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
