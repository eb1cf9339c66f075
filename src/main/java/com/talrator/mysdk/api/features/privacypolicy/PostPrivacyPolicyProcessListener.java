package com.talrator.mysdk.api.features.privacypolicy;

/**
 * Hears that the privacy policy and terms of service have been accepted.
 */
public interface PostPrivacyPolicyProcessListener {

    void onPPAccepted();
}
