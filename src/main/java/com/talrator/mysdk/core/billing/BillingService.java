/*
 * Sends billing requests over an MQTT service and turns the replies into callbacks, using one enum
 * instance that must first get a session ID and an MQTT service through initialize. Preparing a
 * purchase, confirming goods and querying purchase status each publish a JSON body to a request
 * topic through MQTTUtils.query while listening on the player's own topic. Each of these matches
 * replies by request ID, then unsubscribes and calls back. Payment results and consumption are
 * published once to a per-biller events topic without waiting for a reply.
 * PaymentConfirmationListener holds a longer-lived subscription on the player topic until a signed
 * payment confirmation for one order arrives, and signed payloads are Base64-decoded into a
 * ServerPurchaseResult that keeps its Verification.
 */
package com.talrator.mysdk.core.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.talrator.mysdk.api.billing.GoodsConfirmResult;
import com.talrator.mysdk.api.billing.GoodsConfirmResultCallback;
import com.talrator.mysdk.api.billing.IAPInfo;
import com.talrator.mysdk.api.billing.PayInfo;
import com.talrator.mysdk.api.security.Verification;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.BackendEvent;
import com.talrator.mysdk.core.net.ErrorEventPayload;
import com.talrator.mysdk.core.net.ResponseEventPayload;
import com.talrator.mysdk.core.net.mqtt.MQTTService;
import com.talrator.mysdk.core.net.mqtt.MQTTUtils;
import com.talrator.mysdk.core.net.mqtt.MessageReceivedListener;
import com.talrator.mysdk.core.net.mqtt.Subscription;
import com.talrator.mysdk.core.session.ServerTime;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.util.Callback;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * INSTANCE holds the only copy of the session and MQTT state, so every request and every
 * PaymentConfirmationListener works through whatever initialize last stored.
 */
public enum BillingService {
    INSTANCE;
    private static final Logger logger = Logger.getLogger(BillingService.class);

    /**
     * Checked at the start of preparePurchase, reportPaymentResult, confirmGoods, consumePurchase,
     * the receipt overload of requestPurchaseStatus and
     * PaymentConfirmationListener.startListening. It is set true by initialize and is never
     * cleared in this class.
     */
    private boolean initialized = false;
    /**
     * Carries every publish, subscribe and unsubscribe, and its client ID fills both the
     * players/%s reply topic and the mqtt_client_id field of the payment initialization body.
     */
    private MQTTService mqttService;
    /**
     * Used only as the session_id field of the payment initialization body.
     */
    private String sessionId;

    /**
     * Builds the request body for preparePurchase from the pay info, three stored preferences and
     * the service state. org.json's put with a null value removes the key, so only the three cp_
     * fields, which are wrapped in JSONObject.NULL, always appear. A null from any other getter
     * drops that key from the body. iap_id is always the fixed text undefined. init_id carries the
     * request ID that preparePurchase later compares with each reply's request_id.
     */
    private JSONObject buildPaymentInitializationJson(InitializedPayInfo initializedPayInfo) throws JSONException {
        // Generate initializePayment's request

        SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();

        // Each preference default is turned into a String by concatenation with an empty string,
        // because getString needs a String default. For example, a null default would become the
        // text null.
        return new JSONObject()
                .put("biller", initializedPayInfo.getBillerName())
                .put("mqtt_client_id", mqttService.getClientId())
                .put("amount_fen", initializedPayInfo.getIAPInfo().getAmountFen())
                .put("source_created_at", initializedPayInfo.getCreateTime())
                .put("app", prefs.getString(Config.APP_ID.key(), Config.APP_ID.defValue() +""))
                .put("installation_long", prefs.getString(Config.INSTALLATION_ID.key(), Config.INSTALLATION_ID.defValue() + ""))
                .put("channel_id", prefs.getString(Config.CHANNEL_ID.key(), Config.CHANNEL_ID.defValue() + ""))
                .put("session_id", sessionId)

                // NOTE: nulls must be replaced with JSONObject.NULL or they DO NOT appear in the json created!
                .put("cp_custom_id", initializedPayInfo.getCustomID() == null ? JSONObject.NULL : initializedPayInfo.getCustomID())
                .put("cp_extra_info", initializedPayInfo.getExtraInfo() == null ? JSONObject.NULL : initializedPayInfo.getExtraInfo())
                .put("talrator_player_id", initializedPayInfo.getTalraTorPlayerID())
                .put("vendor_payload", initializedPayInfo.getVendorPayload())
                .put("iap_name", initializedPayInfo.getIAPInfo().getName())
                .put("iap_desc", initializedPayInfo.getIAPInfo().getDesc())
                .put("iap_id", "undefined")
                .put("cp_player_id", initializedPayInfo.getPlayerID() == null ? JSONObject.NULL : initializedPayInfo.getPlayerID())
                .put("init_id", initializedPayInfo.getRequestID());
    }

    /**
     * Sends the payment initialization body and waits on the player topic for the reply whose
     * request ID matches the pay info's. On success it calls back with a PreparedPayInfo that
     * holds the original info plus the server's receipt ID, vendor payload and result. Every
     * outcome that ends the request unsubscribes before calling back.
     */
    public void preparePurchase(final InitializedPayInfo initializedPayInfo, final Callback<PreparedPayInfo, ErrorResponse> callback) {
        // Fails at once, before any network call, so the caller always gets exactly one callback
        // even when the service was never set up.
        if (!initialized) {
            callback.onFailure(new ErrorResponse(BillingServiceErrorCode.SERVICE_NOT_INITIALIZED.getErrCodeInt(),
                    "BillingService has not been initialized!"));
            return;
        }

        try {
            JSONObject json = buildPaymentInitializationJson(initializedPayInfo);

            logger.i("MySDK_Billing", "JSON data to be sent to server for Billing: " + json);

            // The request goes to initialize_payment, and replies are read from players/ followed
            // by the client ID. That topic is shared with other queries and listeners, so replies
            // must be filtered by request ID.
            MQTTUtils.INSTANCE.query(mqttService, Topic.INITIALIZE_PAYMENT.getName(),
                    String.format(Topic.PLAYER.getName(), mqttService.getClientId()),
                    json.toString(), new MessageReceivedListener() {

                        @Override
                        public void onFailure(Subscription subscription, ErrorResponse errorResponse) {
                            // A transport failure on the subscription ends the request: the
                            // subscription is dropped and the error is passed through unchanged.
                            logger.i("MySDK_Billing", "preparePurchase() onFailure() error: " + errorResponse);
                            mqttService.unsubscribe(subscription);
                            callback.onFailure(errorResponse);
                        }

                        @Override
                        public void onMessageReceived(Subscription subscription, String message) {
                            try {
                                logger.i("MySDK_Billing", "Message received: " + message);

                                // A message that is not valid JSON goes to the catch below, which
                                // unsubscribes and reports JSON_ERROR.
                                JSONObject json = new JSONObject(message);

                                // Error events are recognised by event_type alone. parseErrorJSON
                                // then needs payload.detail to hold a JSON string, plus kind,
                                // request_id and event_type. An error carrying another request ID
                                // is only logged, and the subscription stays open. A message that
                                // is neither an error nor a matching response is ignored.
                                if ("error".equals(json.optString("event_type"))) {
                                    BackendEvent<ErrorEventPayload> errorEvent = parseErrorJSON(json);

                                    logger.e("MySDK_Billing", "Error json received: " + errorEvent);

                                    // Only an error for this request ends it, reported as
                                    // SERVER_ERROR_RESPONSE with the whole event as text.
                                    if (initializedPayInfo.getRequestID().equals(errorEvent.getRequestId())) {
                                        // Event received is intended for us
                                        mqttService.unsubscribe(subscription);
                                        callback.onFailure(new ErrorResponse(BillingServiceErrorCode.SERVER_ERROR_RESPONSE.getErrCodeInt(),
                                                errorEvent.toString()));
                                    }

                                } else if ("response".equals(json.optString("kind"))
                                        && initializedPayInfo.getRequestID().equals(json.optString("request_id"))) {
                                        // Received a response event. It is possibly intended for someone else, so the request ID is checked before the payload is read
                                        JSONObject payloadJson = json.getJSONObject("payload");
                                        // success, receipt_id, vendor_payload and result are all
                                        // required, and vendor_payload and result must be objects.
                                        // If any of them is missing, JSONException makes the
                                        // request end with JSON_ERROR.
                                        ResponseEventPayload payload = new ResponseEventPayload(payloadJson.getBoolean("success"),
                                                payloadJson.getString("receipt_id"),
                                                payloadJson.getJSONObject("vendor_payload"),
                                                payloadJson.getJSONObject("result"));

                                        // event_type is read with getString, so a response that
                                        // lacks it fails with JSON_ERROR even though the branch
                                        // was chosen by kind.
                                        BackendEvent<ResponseEventPayload> responseEvent = new BackendEvent<>(
                                                json.getString("kind"),
                                                json.getString("request_id"),
                                                json.getString("event_type"),
                                                payload);

                                        if (initializedPayInfo.getRequestID().equals(responseEvent.getRequestId())) {
                                            // Event is intended for us, keep parsing
                                            if (responseEvent.getPayload().isSuccess()) {
                                                // The builder starts from the caller's
                                                // InitializedPayInfo, so the prepared info keeps the
                                                // item, IDs and request ID that were sent.
                                                PreparedPayInfo preparedPayInfo = new PreparedPayInfo.Builder(initializedPayInfo,
                                                        payload.getReceiptId(),
                                                        payload.getVendorPayload(),
                                                        payload.getResult())
                                                        .build();

                                                mqttService.unsubscribe(subscription);
                                                callback.onResponse(preparedPayInfo);
                                            } else {
                                                // The server answered this request but reported
                                                // success false, so the request ends with
                                                // PAYMENT_INIT_UNSUCCESSFUL and no payload is used.
                                                mqttService.unsubscribe(subscription);
                                                callback.onFailure(new ErrorResponse(BillingServiceErrorCode.PAYMENT_INIT_UNSUCCESSFUL.getErrCodeInt(),
                                                        "Paymentinit event unsuccessful"));
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    logger.e("MySDK_Billing", e.toString());
                                    mqttService.unsubscribe(subscription);
                                    callback.onFailure(new ErrorResponse(BillingServiceErrorCode.JSON_ERROR.getErrCodeInt(),
                                            "Failed to parse preparation JSON"));
                                }
                        }
                    }, new Callback<Void, ErrorResponse>() {
                        // Success of the send needs no action because the result arrives through
                        // the listener above. Only a send or subscribe failure is forwarded.
                        @Override
                        public void onResponse(Void result) {}
                        @Override
                        public void onFailure(ErrorResponse errorResponse) {
                            callback.onFailure(errorResponse);
                        }
                    });
        } catch (JSONException e) {
            // A body that cannot be built fails the call before anything is sent.
            callback.onFailure(new ErrorResponse(BillingServiceErrorCode.JSON_ERROR.getErrCodeInt(),
                    "Building JSON failed: " + e.getMessage()));
        }
    }

    /**
     * Converts the biller outcome into the state text the events topic expects. For example,
     * BILLER_CANCEL gives CANCEL, and any constant not listed gives UNKNOWN. A null code throws
     * NullPointerException from the switch.
     */
    private String mapStateFromBillerErrorCode(BillerErrorCode errorCode) {
        switch (errorCode) {
            case BILLER_SUCCESS:
                return "SUCCESS";
            case BILLER_CANCEL:
                return "CANCEL";
            case BILLER_FAIL:
                return "FAILED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Publishes the biller's outcome once and does not wait for any server reply. On a successful
     * publish the caller gets back the same OpenPurchaseResult it passed in.
     */
    public void reportPaymentResult(final OpenPurchaseResult openPurchaseResult, final Callback<OpenPurchaseResult, ErrorResponse> callback) {
        if (!initialized) {
            logger.e("MySDK_Billing", "Failed to report payment result, BillingService not initialized!");
            callback.onFailure(new ErrorResponse(BillingServiceErrorCode.SERVICE_NOT_INITIALIZED.getErrCodeInt(),
                    "BillingService not initialized!"));
            return;
        }

        try {
            // putOpt leaves out message when it is null, while receipt, state and payment_details
            // use put.
            JSONObject json = new JSONObject()
                    .put("receipt", openPurchaseResult.getReceiptId())
                    .put("state", mapStateFromBillerErrorCode(openPurchaseResult.getErrorCode()))
                    .putOpt("message", openPurchaseResult.getMessage())
                    .put("payment_details", openPurchaseResult.getPaymentDetails());
            // The biller fills the %s of events/payment/%s, so each biller has its own events
            // topic. consumePurchase publishes to the same topic.
            mqttService.publish(String.format(Topic.EVENTS.getName(), openPurchaseResult.getBiller()), json.toString(), new Callback<Void, ErrorResponse>() {
                @Override
                public void onResponse(Void result) {
                    logger.i("MySDK_Billing", "Payment result published successfully");
                    callback.onResponse(openPurchaseResult);
                }
                @Override
                public void onFailure(ErrorResponse errorResponse) {
                    logger.e("MySDK_Billing", "Payment result Publish failed: " + errorResponse);

                    callback.onFailure(errorResponse);
                }
            });
        } catch (Exception e) {
            // Catches any exception, not only JSONException. For example, a null error code makes
            // the switch throw, and that ends here as PAYMENT_RESULT_REPORT_FAILURE.
            logger.e("MySDK_Billing", "Report payment result failed: " + e);
            callback.onFailure(new ErrorResponse(BillingServiceErrorCode.PAYMENT_RESULT_REPORT_FAILURE.getErrCodeInt(),
                    "Report payment result failed: " + e.getMessage()));
        }
    }

    /**
     * The error detail is a JSON object encoded as a string inside payload, so it is parsed a
     * second time. For example, a detail of {"a":1} written as a string becomes the object
     * {"a":1}. A missing kind, request_id, event_type, payload or detail throws JSONException to
     * the caller.
     */
    private @NonNull
    BackendEvent<ErrorEventPayload> parseErrorJSON(final JSONObject json) throws JSONException {
        JSONObject payloadJson = json.getJSONObject("payload");
        JSONObject detail = new JSONObject(payloadJson.getString("detail"));
        ErrorEventPayload payload = new ErrorEventPayload(detail);
        return new BackendEvent<>(json.getString("kind"), json.getString("request_id"),
                json.getString("event_type"), payload);
    }

    /**
     * Must run before the other methods. Calling it again replaces the session ID and MQTT service
     * that every later request and listener uses. The context argument is not stored.
     */
    public void initialize(Context context, String sessionId, MQTTService mqttService) {
        this.sessionId = sessionId;
        this.mqttService = mqttService;
        this.initialized = true;
    }

    /**
     * Sends a goods confirmation under the caller's request ID and calls back with the receipt, cp
     * custom ID and the server's Verification data. When the service is not initialized it reports
     * MQTT_SERVICE_ERROR, not SERVICE_NOT_INITIALIZED as the other methods do.
     */
    public void confirmGoods(final GoodsConfirmRequest request, final String requestId,
                             final GoodsConfirmResultCallback callback) {
        if (!initialized) {
            logger.e("MySDK_Billing", "Unable to confirm goods, BillingService has not been initialized!");
            callback.onFailure(BillingServiceErrorCode.MQTT_SERVICE_ERROR.getErrCodeInt(),
                    "Unable to confirm goods, BillingService has not been initialized!");
            return;
        }

        try {
            // confirmed_at is taken from ServerTime at send time. putOpt omits extra_data and
            // vendor_params when they are null.
            JSONObject json = new JSONObject()
                    .put("app", request.getAppId())
                    .put("vendor", request.getVendor())
                    .put("receipt", request.getReceiptId())
                    .put("confirmed_at", ServerTime.getUTC())
                    .put("request_id", requestId)
                    .putOpt("extra_data", request.getExtraData())
                    .putOpt("vendor_params", request.getVendorParams());

            logger.i("MySDK_Billing", "Going to send GoodsConfirm JSON: " + json);

            // Sent to payment/v1/confirm-goods, with replies read from the shared player topic.
            MQTTUtils.INSTANCE.query(mqttService, Topic.GOODS.getName(),
                    String.format(Topic.PLAYER.getName(), mqttService.getClientId()),
                    json.toString(), new MessageReceivedListener() {
                        @Override
                        public void onMessageReceived(Subscription subscription, String message) {
                            logger.i("MySDK_Billing", "Received GoodsConfirm message: " + message);

                            try {
                                JSONObject json = new JSONObject(message);

                                // Only a reply carrying this call's request ID is handled. Any
                                // other reply is logged and ignored, and the subscription stays
                                // open for the right one.
                                if (requestId.equals(json.optString("request_id"))) {
                                    if ("error".equals(json.optString("event_type"))) {
                                        // optJSONObject yields null when payload is missing or is
                                        // not an object, so the log and the failure text may show
                                        // null.
                                        logger.e("MySDK_Billing", "Server responded to goods confirmation request with error: " + json.optJSONObject("payload"));
                                        mqttService.unsubscribe(subscription);

                                        callback.onFailure(BillingServiceErrorCode.SERVER_ERROR_RESPONSE.getErrCodeInt(),
                                                "Server responded to goods confirmation request with error: " + json.optJSONObject("payload"));

                                    } else {
                                        // payload, verification_data and kid are required.
                                        // receipt, cp_custom_id, the verification payload and
                                        // signature are read with optString, so each becomes an
                                        // empty string when absent.
                                        JSONObject payload = json.getJSONObject("payload");

                                        String receiptId = payload.optString("receipt");
                                        String cpCustomId = payload.optString("cp_custom_id");

                                        JSONObject verificationDataJson = payload.getJSONObject("verification_data");
                                        String kid = verificationDataJson.getString("kid");
                                        String payloadVerification = verificationDataJson.optString("payload");
                                        String signature = verificationDataJson.optString("signature");

                                        // Unlike the other flows, the success callback runs before
                                        // the unsubscribe.
                                        callback.onSuccess(new GoodsConfirmResult.Builder()
                                                .withReceiptId(receiptId)
                                                .withCpCustomId(cpCustomId)
                                                .withVerification(new Verification(kid, payloadVerification, signature))
                                                .build());

                                        mqttService.unsubscribe(subscription);
                                    }
                                } else {
                                    logger.w("MySDK_Billing", "Response with unknown request ID, ignoring");
                                }

                            } catch (Exception e) {
                                // Catches every exception from parsing or building the result and
                                // reports it as JSON_ERROR with the exception message.
                                callback.onFailure(BillingServiceErrorCode.JSON_ERROR.getErrCodeInt(),
                                        "Failed to parse response JSON: " + e.getMessage());
                            }
                        }


                        @Override
                        public void onFailure(Subscription subscription, ErrorResponse errorResponse) {
                            // A transport error ends the confirmation: the subscription is dropped
                            // and its code and message are passed on separately, as
                            // GoodsConfirmResultCallback expects.
                            logger.e("MySDK_Billing", "Goods confirmation request failed with MQTT error: " + errorResponse);
                            mqttService.unsubscribe(subscription);
                            callback.onFailure(errorResponse.getErrCode(), errorResponse.getErrMsg());
                        }
                    }, new Callback<Void, ErrorResponse>() {
                        // Nothing is done when sending succeeds because the outcome arrives
                        // through the listener.
                        @Override
                        public void onResponse(Void result) {

                        }

                        @Override
                        public void onFailure(ErrorResponse errorResponse) {
                            // Covers a failure to subscribe or send, which happens before any
                            // reply can arrive.
                            logger.e("MySDK_Billing", "Goods confirmation subscribe request failed with error: " + errorResponse);
                            callback.onFailure(errorResponse.getErrCode(), errorResponse.getErrMsg());
                        }
                    });
        } catch (JSONException e) {
            // A body that cannot be built fails before anything is sent.
            callback.onFailure(BillingServiceErrorCode.JSON_ERROR.getErrCodeInt(),
                    "Failed to build request JSON: " + e.getMessage());
        }
    }

    /**
     * Marks a receipt as consumed on the biller's events topic. The caller gets no callback, and
     * the outcome, including the not-initialized case, only reaches the log.
     */
    public void consumePurchase(String biller, final String receiptId) {
        if (!initialized) {
            logger.e("MySDK_Billing", "Unable to consume purchase, BillingService has not been initialized!");
        } else {
            try {
                // Carries just the receipt and the fixed state CONSUMED, unlike the fuller body of
                // reportPaymentResult.
                JSONObject json = new JSONObject()
                        .put("receipt", receiptId)
                        .put("state", "CONSUMED");
                mqttService.publish(String.format(Topic.EVENTS.getName(), biller), json.toString(), new Callback<Void, ErrorResponse>() {
                    @Override
                    public void onResponse(Void result) {
                        logger.i("MySDK_Billing", String.format("Purchase %s consumed successfully", receiptId));
                    }
                    @Override
                    public void onFailure(ErrorResponse errorResponse) {
                        logger.e("MySDK_Billing", String.format("Failed to consume purchase %s: %s", receiptId, errorResponse));
                    }
                });
            } catch (JSONException e) {
                logger.e("MySDK_Billing", "Failed to consume purchase: " + e);
            }
        }
    }

    /**
     * Looks up a purchase by receipt ID. The body is {receipt_id, request_id}, and the shared
     * private overload sends it and waits for the reply.
     */
    public void requestPurchaseStatus(String receiptId, Callback<ServerPurchaseResult, ErrorResponse> callback) {
        if (!initialized) {
            callback.onFailure(new ErrorResponse(BillingServiceErrorCode.SERVICE_NOT_INITIALIZED.getErrCodeInt(),
                    "BillingService not initialized!" ));
            return;
        }

        try {
            // A fresh random UUID per call keeps parallel queries on the shared player topic
            // apart, because only the reply with this ID is handled.
            String requestId = UUID.randomUUID().toString();

            JSONObject json = new JSONObject()
                    .put("receipt_id", receiptId)
                    .put("request_id", requestId);
            requestPurchaseStatus(json, requestId, callback);
        } catch (JSONException e) {
            callback.onFailure(new ErrorResponse(BillingServiceErrorCode.JSON_ERROR.getErrCodeInt(),
                    "Request failed: " + e.getMessage()));
        }

    }

    /**
     * Looks up a purchase by biller and order ID instead of receipt. It builds its own random
     * request ID the same way and shares the reply handling below.
     */
    public void requestPurchaseStatus(String biller, String orderId, Callback<ServerPurchaseResult, ErrorResponse> callback) {
        try {
            String requestId = UUID.randomUUID().toString();

            JSONObject json = new JSONObject()
                    .put("biller", biller)
                    .put("order_id", orderId)
                    .put("request_id", requestId);
            requestPurchaseStatus(json, requestId, callback);
        } catch (JSONException e) {
            callback.onFailure(new ErrorResponse(BillingServiceErrorCode.JSON_ERROR.getErrCodeInt(),
                    "Request failed: " + e.getMessage()));
        }
    }

    /**
     * Sends the lookup to payment/v1/query and waits on the player topic for the reply with the
     * given request ID. That reply is turned into one callback and then the subscription is
     * dropped. Replies for other IDs are logged and skipped while the subscription stays open.
     */
    private void requestPurchaseStatus(final JSONObject json,
                                       final String requestId,
                                       final Callback<ServerPurchaseResult, ErrorResponse> callback) {
        MQTTUtils.INSTANCE.query(mqttService, Topic.QUERY.getName(),
                String.format(Topic.PLAYER.getName(), mqttService.getClientId()),
                json.toString(), new MessageReceivedListener() {
                    @Override
                    public void onFailure(Subscription subscription, ErrorResponse errorResponse) {
                        logger.i("MySDK_Billing", "requestPurchaseStatus() onFailure() error: " + errorResponse);
                        mqttService.unsubscribe(subscription);
                        callback.onFailure(errorResponse);
                    }

                    @Override
                    public void onMessageReceived(Subscription subscription, String message) {
                        logger.i("MySDK_Billing", "Received message: " + message);

                        try {
                            JSONObject json = new JSONObject(message);

                            if (!requestId.equals(json.optString("request_id"))) {
                                logger.e("MySDK_Billing", "Response with unknown request ID, ignoring");
                            } else {
                                // event_type is required. A matching reply without it throws
                                // JSONException, which unsubscribes and reports JSON_ERROR.
                                String eventType = json.getString("event_type");

                                // payment-confirmation and unknown-order have their own results;
                                // any other reply with a matching ID, such as an error event, is
                                // a server error. Each ends the query with the unsubscribe below.
                                if (eventType.equals("payment-confirmation")) {
                                    // Here the payload is read as a JSON object holding the signed
                                    // notification fields that parsePaymentResultNotificationJson
                                    // expects.
                                    JSONObject payloadJson = json.getJSONObject("payload");

                                    ServerPurchaseResult result = parsePaymentResultNotificationJson(payloadJson);
                                    callback.onResponse(result);
                                } else if (eventType.equals("unknown-order")) {
                                    logger.e("MySDK_Billing", "Unknown order.");
                                    callback.onFailure(new ErrorResponse(
                                            BillingServiceErrorCode.UNKNOWN_ORDER.getErrCodeInt(),
                                            "Unknown order"));
                                } else {
                                    // The raw message text becomes the error message, so the
                                    // caller sees the server's full reply.
                                    callback.onFailure(new ErrorResponse(
                                            BillingServiceErrorCode.SERVER_ERROR_RESPONSE.getErrCodeInt(), message));
                                }
                                mqttService.unsubscribe(subscription);
                            }
                        } catch (JSONException e) {
                            // A parse failure also ends the query, whether or not the message was
                            // meant for it.
                            mqttService.unsubscribe(subscription);
                            callback.onFailure(new ErrorResponse(BillingServiceErrorCode.JSON_ERROR.getErrCodeInt(),
                                    "Failed to parse response JSON: " + e));
                        }
                    }
                }, new Callback<Void, ErrorResponse>() {
                    @Override
                    public void onResponse(Void result) {
                        // Success of the send is only logged, because the result comes through the
                        // listener.
                        logger.i("MySDK_Billing", "Successfully sent purchase status request");
                    }

                    @Override
                    public void onFailure(ErrorResponse errorResponse) {
                        callback.onFailure(errorResponse);
                    }
                });
    }

    /**
     * Reads a signed notification made of a Base64 payload, a signature and a kid. It decodes the
     * payload into JSON and maps its fields onto PayInfo and ServerPurchaseResult. receipt_id,
     * status_code, iap_name, iap_desc, amount_fen and source_created_at are required and throw
     * JSONException when missing. The other fields use optString and become empty strings when
     * absent.
     */
    private ServerPurchaseResult parsePaymentResultNotificationJson(JSONObject notificationJson) throws JSONException {
        String base64Payload = notificationJson.getString("payload");
        String signature = notificationJson.getString("signature");
        String kid = notificationJson.getString("kid");
        // The Verification keeps the payload still Base64-encoded, exactly as received, together
        // with its signature and kid.
        Verification tempVerification = new Verification(kid, base64Payload, signature);
        // The decoded bytes become a String using the platform default charset, which on Android
        // is UTF-8.
        String jsonPayload =  new String(Base64.decode(base64Payload, Base64.DEFAULT));

        logger.i("MySDK_Billing", "Decoded PaymentResultNotification payload: " + jsonPayload);

        JSONObject json = new JSONObject(jsonPayload);

        String receiptId = json.getString("receipt_id");
        int statusCode = json.getInt("status_code");
        String error = json.optString("error_message");
        String cpCustomId = json.optString("cp_custom_id");
        String cpExtraInfo = json.optString("cp_extra_info");
        String cpPlayerId = json.optString("cp_player_id");
        String talratorPlayerId = json.optString("talrator_player_id");
        String iapName = json.getString("iap_name");
        String iapDesc = json.getString("iap_desc");
        String iapId = json.optString("iap_id");
        int amountFen = json.getInt("amount_fen");
        long createTime = json.getLong("source_created_at");

        IAPInfo iapInfo = new IAPInfo(amountFen, iapName, iapDesc);

        // receipt_id becomes the PayInfo order ID, and that is the value
        // PaymentConfirmationListener compares with its own orderId.
        PayInfo payInfo = new PayInfo.Builder(iapInfo)
                .withExtraInfo(cpExtraInfo)
                .withCustomID(cpCustomId)
                .withOrderID(receiptId)
                .withCreateTime(createTime)
                .build();

        // The status code and the optional error text from the decoded payload go onto the result,
        // along with both player IDs and the iap ID.
        return new ServerPurchaseResult.Builder(payInfo, tempVerification)
                .withPlayerID(cpPlayerId)
                .withTalraTorPlayerID(talratorPlayerId)
                .withError(error)
                .withStatus(statusCode)
                .withIapId(iapId)
                .build();

    }

    /**
     * Only creates the listener. Nothing is subscribed until startListening is called. The class
     * is an inner class, so it uses this instance's MQTT service and initialized flag.
     */
    public PaymentConfirmationListener createPaymentConfirmationListener(String orderId,
                                                                         Callback<ServerPurchaseResult, ErrorResponse> callback) {
        return new PaymentConfirmationListener(orderId, callback);
    }

    /**
     * Names holding %s are filled with String.format: players/%s with the MQTT client ID, and
     * events/payment/%s with the biller.
     */
    private enum Topic {
        PLAYER("players/%s"),
        INITIALIZE_PAYMENT("initialize_payment"),
        EVENTS("events/payment/%s"),
        RESULTS("payment_results"),
        QUERY("payment/v1/query"),
        GOODS("payment/v1/confirm-goods");

        private final String name;

        Topic(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Waits on the player topic for a payment-confirmation event whose decoded order ID equals
     * orderId, then unsubscribes and calls back with the result. Calls are meant to go
     * startListening, then setTimeout once the subscribe has completed, then stopListening
     * whenever the caller no longer needs it.
     */
    public class PaymentConfirmationListener {
        private final String orderId;
        private final Callback<ServerPurchaseResult, ErrorResponse> callback;
        /**
         * This is set only once the subscribe succeeds and is reset to null if it fails. Until
         * then, setTimeout has no effect.
         */
        private Subscription subscription;
        /** Set by stopListening, so that a subscribe completing after it is dropped at once. */
        private volatile boolean stopped;

        public PaymentConfirmationListener(String orderId,
                                           Callback<ServerPurchaseResult, ErrorResponse> callback) {
            this.orderId = orderId;
            this.callback = callback;

        }

        /**
         * Passes the timeout in milliseconds to the MQTT service for the current subscription. The
         * subscribe itself is made with a value of 0L.
         */
        public void setTimeout(long timeoutMs) {
            if (subscription != null) {
                mqttService.setSubscriptionTimeout(subscription, timeoutMs);
            }
        }

        public void startListening() {
            if (!initialized) {
                callback.onFailure(new ErrorResponse(BillingServiceErrorCode.SERVICE_NOT_INITIALIZED.getErrCodeInt(),
                        "BillingService not initialized!" ));
                return;
            }

            logger.i("MySDK_Billing", "Subscribing to listen for payment confirmations");
            // Clearing the flag lets a listener that was stopped be started again.
            stopped = false;

            // Subscribes directly rather than through MQTTUtils.query, because nothing is sent.
            // The listener only waits for a notification pushed to the player topic.
            mqttService.subscribe(String.format(Topic.PLAYER.getName(), mqttService.getClientId()), 0L, new MessageReceivedListener() {
                @Override
                public void onFailure(Subscription subscription, ErrorResponse errorResponse) {
                    // A transport failure drops the subscription and passes the error through,
                    // which ends the wait.
                    logger.i("MySDK_Billing", "PaymentConfirmationListener, onFailure: " + errorResponse);
                    mqttService.unsubscribe(subscription);
                    callback.onFailure(errorResponse);
                }

                @Override
                public void onMessageReceived(Subscription subscription, String message) {
                    logger.i("MySDK_Billing", "PaymentConfirmationListener, onMessageReceived: " + message);

                    try {
                        JSONObject json = new JSONObject(message);
                        // Messages with any other event_type, such as replies to other queries on
                        // the same topic, are ignored. A message without event_type throws and is
                        // reported as a failure.
                        if (json.getString("event_type").equals("payment-confirmation")) {
                            logger.i("MySDK_Common", "Notify body: " + json.get("payload"));
                            // The payload is read as a string and parsed again into the signed
                            // notification object that parsePaymentResultNotificationJson decodes.
                            String jsonStr = json.getString("payload");

                            ServerPurchaseResult result = parsePaymentResultNotificationJson(new JSONObject(jsonStr));
                            String resultOrderId = result.getPayInfo().getOrderID();

                            // A confirmation for another order is only logged, and the
                            // subscription stays open for the expected one.
                            if (orderId.equals(resultOrderId)) {
                                // No need to listen anymore, cancel subscription
                                mqttService.unsubscribe(subscription);
                                callback.onResponse(result);
                            } else {
                                logger.w("MySDK_Billing", "Got notification for order " + resultOrderId + ", expected " + orderId + ", ignoring");
                            }
                        }
                    } catch (Exception ex) {
                        // Catches every exception, including a payload that is not valid Base64,
                        // and reports it as JSON_ERROR.
                        callback.onFailure(new ErrorResponse(BillingServiceErrorCode.JSON_ERROR.getErrCodeInt(),
                                "Failed to parse result: " + ex.getMessage()));
                    }
                }
            }, new Callback<Subscription, ErrorResponse>() {
                @Override
                public void onResponse(Subscription result) {
                    // Storing the subscription lets setTimeout and stopListening reach it. If
                    // stopListening already ran, the new subscription is dropped at once, so no
                    // confirmation is delivered after the stop.
                    subscription = result;
                    logger.i("MySDK_Billing", "Subscribed to listen to payment confirmations successfully");
                    if (stopped) {
                        mqttService.unsubscribe(result);
                    }
                }

                @Override
                public void onFailure(ErrorResponse errorResponse) {
                    // Cleared so that setTimeout and stopListening have nothing to act on after a
                    // failed subscribe.
                    subscription = null;
                    logger.e("MySDK_Billing", "Couldn't subscribe for payment confirmations: " + errorResponse);
                    callback.onFailure(errorResponse);
                }
            });
        }

        /**
         * This can be called at any time. If the subscribe has not completed yet, its subscription
         * is dropped as soon as it arrives.
         */
        public void stopListening() {
            logger.i("MySDK_Billing", "Stopping listening to payment confirmations");
            // The flag is set before the check below, so a subscribe that completes after this
            // point still sees it and unsubscribes itself.
            stopped = true;

            if (subscription != null) {
                mqttService.unsubscribe(subscription);
            }
        }
    }
}
