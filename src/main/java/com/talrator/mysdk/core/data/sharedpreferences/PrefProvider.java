/*
 * Holds the application context set by init and opens the private mysdk_prefs file from it on each
 * getPrefs call, so init must run before getPrefs.
 */
package com.talrator.mysdk.core.data.sharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;

public enum PrefProvider {
    INSTANCE;

    private Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public SharedPreferences getPrefs() {
        return context.getSharedPreferences(PrefName.PREF_MYSDK.getName(), Context.MODE_PRIVATE);
    }
}
