package com.talrator.mysdk.api.features.promocode;

public interface PromoCodeHandler {
    /**
     * Checks a code; the result may arrive on any thread.
     */
    void checkPromoCode(String code, PromoCodeCheckCallback callback);

    void setPromoCodeUsed(String code);
}
