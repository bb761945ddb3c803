/*
 * Maps each URI path to a table of the database that iDataCenterORM holds and runs the SQL
 * operations on it. Reads register the cursor for change notices on its URI. Writes send a notice
 * only when something changed. A batch runs inside one transaction.
 */
package com.xiaomi.mitv.idata.server;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.xiaomi.mitv.idata.util.iDataCenterORM;

import java.util.ArrayList;

/**
 * The iData centre's content provider (authority iDataAPI.AUTHORITY): each path is a table of
 * iDataCenterORM's database. A change tells the observers of its path.
 */
public class iDataCenterProvider extends ContentProvider {

    /** Created as the app's process starts, the provider starts the centre that uploads its rows. */
    @Override
    public boolean onCreate() {
        getContext().startService(new Intent(getContext(), iDataCenterService.class));
        return true;
    }

    private SQLiteDatabase db() {
        return iDataCenterORM.getInstance(getContext()).getDatabase();
    }

    private static String table(Uri uri) {
        // A path that iDataCenterORM does not map fails every operation with
        // IllegalArgumentException.
        String table = iDataCenterORM.tableOf(uri);
        if (table == null) {
            throw new IllegalArgumentException("Unknown path " + uri);
        }
        return table;
    }

    /** Arguments are bound only when the selection has places for them. */
    private static String[] bindable(String selection, String[] selectionArgs) {
        // Example: with the selection "name=?" the arguments pass through, but with a null
        // selection or "name='x'" they are dropped, since SQLite rejects arguments that have no
        // placeholder to bind to.
        return selection == null || selection.indexOf('?') < 0 ? null : selectionArgs;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = db().query(table(uri), projection, selection, bindable(selection, selectionArgs), null, null, sortOrder);
        // The cursor is told about later changes to this URI through changed(), so observers can
        // reload it.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A row that clashes on a unique key replaces the old row instead of failing.
        long id = db().insertWithOnConflict(table(uri), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // A negative id means nothing was written, so no notice is sent and the caller gets null.
        if (id < 0) {
            return null;
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = db().update(table(uri), values, selection, bindable(selection, selectionArgs));
        // A notice goes out only when at least one row was touched.
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = db().delete(table(uri), selection, bindable(selection, selectionArgs));
        if (count > 0) {
            changed(uri);
        }
        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // The base class runs each operation through this provider's own insert, update and
            // delete.
            ContentProviderResult[] results = super.applyBatch(operations);
            // If any operation throws, this line is skipped and endTransaction rolls the whole
            // batch back.
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
