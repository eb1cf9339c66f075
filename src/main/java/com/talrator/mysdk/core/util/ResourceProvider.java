/*
 * Holds the application context set by init and reads string resources from it.
 */
package com.talrator.mysdk.core.util;

import android.content.Context;

public enum ResourceProvider {
    INSTANCE;

    private Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Needs init to have run first; before that, context is null.
     */
    public String getString(int resId) {
        return context.getString(resId);
    }
}
