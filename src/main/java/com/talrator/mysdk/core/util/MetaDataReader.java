/*
 * Reads values from the application's manifest meta-data and turns them into strings or booleans.
 */
package com.talrator.mysdk.core.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's manifest meta-data.
 */
public final class MetaDataReader {

    private MetaDataReader() {
    }

    public static Bundle getMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // No meta-data, or a package that cannot be found, gives an empty bundle, so the
            // getters see null and fall back.
            return metaData != null ? metaData : new Bundle();
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }

    public static String getString(Context context, String key) {
        // Meta-data values may be typed, so the value is read as an Object and turned into text;
        // an integer 5 comes back as "5".
        Object value = getMetaData(context).get(key);
        return value == null ? null : value.toString();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        Object value = getMetaData(context).get(key);
        // Any text other than true, in any case, reads as false; "yes" gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
    }
}
