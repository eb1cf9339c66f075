/*
 * Receives the outcome of a goods confirmation: the built result on success, or an error code and
 * message.
 */
package com.talrator.mysdk.api.billing;

public interface GoodsConfirmResultCallback {
    void onSuccess(GoodsConfirmResult result);

    void onFailure(int errCode, String errMsg);
}
