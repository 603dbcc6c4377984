/*
 * Content provider that answers a single path, /verified.apk. For that path it gives a read-only
 * descriptor on the APK in the cache's apk directory and reports the package-archive MIME type.
 * Other paths get no type and FileNotFoundException, and query, insert, update and delete change
 * nothing.
 */
package com.quaremex.weiguangchaoyan;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves cache/apk/verified.apk, the file AppServices.download writes, to the system installer. */
public final class UpdatesProvider extends ContentProvider {
    static final String APK = "application/vnd.android.package-archive";

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "/verified.apk".equals(uri.getPath()) ? APK : null; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact path matches; a trailing slash or any other name is refused.
        if (!"/verified.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        File file = new File(new File(getContext().getCacheDir(), "apk"), "verified.apk");
        // The requested mode is ignored, so callers can only read; a missing file surfaces as
        // FileNotFoundException from open.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
