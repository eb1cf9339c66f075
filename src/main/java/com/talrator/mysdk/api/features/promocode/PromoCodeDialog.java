package com.talrator.mysdk.api.features.promocode;

import android.app.Activity;

public interface PromoCodeDialog {
    /**
     * Asks the player for a code and reports the checked code on the activity's UI thread.
     */
    void show(Activity activity, PromoCodeCheckCallback callback);
}
