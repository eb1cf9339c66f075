package com.talrator.mysdk.api.advertising;

/**
 * Told when an ad of type T is loaded and ready to be shown.
 */
public interface AdReadyListener<T> {
    void onAdReady(T ad);
}
