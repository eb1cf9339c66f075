/*
 * The possible outcomes of a promo code check, passed to PromoCodeCheckCallback.onResult.
 */
package com.talrator.mysdk.api.features.promocode;

public enum ResultCode {
    VALID,
    INVALID,
    ALREADY_USED,
    PROMO_OVER,
    EMPTY_CODE,
    MAX_USES_REACHED,
    CANCELLED,
    CHECK_FAIL,
    LOCAL_CHECK_FAIL
}
