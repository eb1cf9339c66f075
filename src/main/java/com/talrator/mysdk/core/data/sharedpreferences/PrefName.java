/*
 * Names of the shared preference files; getName returns the file name given to each constant.
 */
package com.talrator.mysdk.core.data.sharedpreferences;

public enum PrefName {
    PREF_MYSDK("mysdk_prefs"),
    PREF_AURORA("mysdk_aurora_prefs");

    private final String name;

    PrefName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
