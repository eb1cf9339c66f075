/*
 * Exposes files in the app's cache dir, for reading only, through content URIs. uriFor builds the
 * URI from the package name and the file name, and openFile maps its last path segment back to a
 * cache file. Query, insert, delete and update are not supported and return null or 0.
 */
package com.talrator.mysdk.core.util.apkinstall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves a file that ApkDownloadActivity downloaded into the cache dir, read only, to the package
 * installer it grants the URI to: content://<package>.apkfiles/<file name>.
 */
public class ApkFileProvider extends ContentProvider {

    static Uri uriFor(android.content.Context context, File file) {
        return Uri.parse("content://" + context.getPackageName() + ".apkfiles/" + file.getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and the file is opened read only.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports the APK MIME type.
        return "application/vnd.android.package-archive";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
