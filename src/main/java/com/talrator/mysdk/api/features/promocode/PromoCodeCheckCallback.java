/*
 * Receives the checked promo code together with its ResultCode.
 */
package com.talrator.mysdk.api.features.promocode;

public interface PromoCodeCheckCallback {
    void onResult(String code, ResultCode resultCode);
}
