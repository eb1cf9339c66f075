/*
 * Reads and stores the accepted flag for privacy policy and terms in PrefProvider's preferences,
 * and tells the registered listeners when acceptance is stored.
 */
package com.talrator.mysdk.core.privacypolicy;

import com.talrator.mysdk.api.features.privacypolicy.PostPrivacyPolicyProcessListener;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.settings.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the stored acceptance of privacy policy and terms of service.
 */
public enum PrivacyPolicyManager {
    INSTANCE;

    /**
     * Copy-on-write, so a listener may unregister from within onPPAccepted without breaking the
     * loop.
     */
    private final List<PostPrivacyPolicyProcessListener> listeners = new CopyOnWriteArrayList<>();

    public boolean isPpTosAccepted() {
        // Gives the PP_TOS_ACCEPTED default, false, until true is stored.
        return PrefProvider.INSTANCE.getPrefs().getBoolean(Config.PP_TOS_ACCEPTED.key(), (Boolean) Config.PP_TOS_ACCEPTED.defValue());
    }

    public void setPpAndTosAccepted() {
        // apply() updates the in-memory preferences at once, so isPpTosAccepted is true right
        // after this line.
        PrefProvider.INSTANCE.getPrefs().edit().putBoolean(Config.PP_TOS_ACCEPTED.key(), true).apply();
        // Listeners are told on the calling thread, and on every call, even when the flag was
        // already true.
        for (PostPrivacyPolicyProcessListener listener : listeners) {
            listener.onPPAccepted();
        }
    }

    public void registerPostPrivacyPolicyProcessListener(PostPrivacyPolicyProcessListener listener) {
        listeners.add(listener);
    }

    public void unregisterPostPrivacyPolicyProcessListener(PostPrivacyPolicyProcessListener listener) {
        listeners.remove(listener);
    }
}
