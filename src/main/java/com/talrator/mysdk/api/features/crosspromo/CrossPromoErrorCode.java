package com.talrator.mysdk.api.features.crosspromo;

public enum CrossPromoErrorCode {
    /** No cross promo link is set. */
    NO_LINK,
    /** No app on the device opens the link. */
    NO_APP
}
