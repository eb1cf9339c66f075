package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.util.Callback;

import java.util.List;

import org.json.JSONObject;

/**
 * A payment vendor. initialize adds the vendor payload the server needs, doBilling runs the
 * vendor's payment for the server's prepared response and reports its outcome.
 */
public interface Biller {
    String getBillerName();

    void initialize(InitialPayInfo payInfo, Callback<InitializedPayInfo, ErrorResponse> callback);

    void getBillerOpenPurchases(Callback<List<OpenPurchaseResult>, ErrorResponse> callback);

    void doBilling(PreparedPayInfo preparedPayInfo, Callback<BillerPurchaseResult, ErrorResponse> callback);

    void consume(boolean success, PayInfo oldPayInfo, Callback<PayInfo, ErrorResponse> callback);

    JSONObject getGoodsConfirmVendorParams();
}
