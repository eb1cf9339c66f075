package com.talrator.mysdk.api.features.privacypolicy;

/**
 * Hears both outcomes of the privacy policy dialog.
 */
public interface InternalPostPrivacyPolicyProcessListener extends PostPrivacyPolicyProcessListener {

    void onPPRefused();
}
