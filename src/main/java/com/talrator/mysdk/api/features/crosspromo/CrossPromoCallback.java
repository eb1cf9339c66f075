/*
 * Receives one of three outcomes of a cross promotion: ok, cancel, or an error code.
 */
package com.talrator.mysdk.api.features.crosspromo;

public interface CrossPromoCallback {
    void onCancel();

    void onError(CrossPromoErrorCode error);

    void onOk();
}
