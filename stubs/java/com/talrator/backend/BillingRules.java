/*
 * Stand-in for the game server's billing (part of the backend stand-in, not rebuilt here):
 * initialize_payment opens a receipt, events/payment/<biller> takes the client's result reports,
 * payment/v1/query and payment/v1/confirm-goods answer from the receipts. Only a report with state
 * SUCCESS marks a receipt paid; nothing here marks one paid by itself.
 */
package com.talrator.backend;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class BillingRules {
    private static final String EVENTS = "events/payment/";
    private static final int UNPAID = 0;
    private static final int PAID = 1;
    private static final int CONSUMED = 2;
    /** The init request fields a payment confirmation carries over, when not null. */
    private static final String[] CARRIED = {"cp_custom_id", "cp_extra_info", "cp_player_id", "talrator_player_id",
            "iap_name", "iap_desc", "iap_id", "amount_fen", "source_created_at"};

    private BillingRules() {
    }

    /** A receipt: its biller, the init request and the payer's MQTT client id; the order id is the init id. */
    private static final class Receipt {
        final String id = UUID.randomUUID().toString();
        final String biller;
        final JSONObject init;
        volatile int status = UNPAID;

        Receipt(String biller, JSONObject init) {
            this.biller = biller;
            this.init = init;
        }
    }

    static void register(final BackendStandIn b) {
        final Map<String, Receipt> receipts = new ConcurrentHashMap<>();

        b.on("initialize_payment", new BackendStandIn.Handler() {
            @Override
            public void handle(BackendStandIn.Request request) throws Exception {
                JSONObject body = request.body;
                int amountFen = body.optInt("amount_fen");
                String playerId = body.optString("talrator_player_id");
                if (amountFen <= 0) {
                    request.error("amount_fen must be positive, got " + amountFen);
                    return;
                }
                int balanceFen = AntiAddictionRules.remainingBalanceFen(b, playerId);
                if (balanceFen >= 0 && amountFen > balanceFen) {
                    request.error("amount_fen " + amountFen + " is over the remaining balance " + balanceFen);
                    return;
                }
                Receipt receipt = new Receipt(body.getString("biller"), body);
                JSONObject result = new JSONObject();
                if ("wechat3".equals(receipt.biller)) {
                    JSONObject vendor = body.getJSONObject("vendor_payload");
                    result.put("app_id", vendor.getString("appid"))
                            .put("partner_id", vendor.getString("mchid"))
                            .put("prepay_id", "wx" + UUID.randomUUID().toString().replace("-", ""))
                            .put("package", "Sign=WXPay")
                            .put("nonce_str", UUID.randomUUID().toString().replace("-", ""))
                            .put("timestamp", String.valueOf(b.clock().millis() / 1000));
                    result.put("signature", LoginRules.verification(b, result).getString("signature"));
                }
                receipts.put(receipt.id, receipt);
                request.reply("payment-initialized", new JSONObject()
                        .put("success", true)
                        .put("receipt_id", receipt.id)
                        .put("vendor_payload", new JSONObject())
                        .put("result", result));
            }
        });

        b.on(EVENTS + "+", new BackendStandIn.Handler() {
            @Override
            public void handle(BackendStandIn.Request request) throws Exception {
                Receipt receipt = receipts.get(request.body.optString("receipt"));
                String state = request.body.optString("state");
                if (receipt == null || !receipt.biller.equals(request.topic.substring(EVENTS.length()))) {
                    return;
                }
                if ("SUCCESS".equals(state) && receipt.status == UNPAID) {
                    receipt.status = PAID;
                    String playerId = receipt.init.optString("talrator_player_id");
                    if (!playerId.isEmpty()) {
                        b.payments.putIfAbsent(playerId, new ArrayList<long[]>());
                        b.payments.get(playerId).add(new long[]{b.clock().millis(), receipt.init.getInt("amount_fen")});
                    }
                    b.publish("players/" + receipt.init.getString("mqtt_client_id"), new JSONObject()
                            .put("event_type", "payment-confirmation")
                            .put("payload", confirmation(b, receipt).toString()));
                } else if ("CONSUMED".equals(state) && receipt.status == PAID) {
                    receipt.status = CONSUMED;
                }
            }
        });

        b.on("payment/v1/query", new BackendStandIn.Handler() {
            @Override
            public void handle(BackendStandIn.Request request) throws Exception {
                Receipt receipt = receipts.get(request.body.optString("receipt_id"));
                for (Receipt r : receipts.values()) {
                    if (r.biller.equals(request.body.optString("biller"))
                            && r.init.optString("init_id").equals(request.body.optString("order_id"))) {
                        receipt = r;
                    }
                }
                if (receipt == null) {
                    request.reply("unknown-order", new JSONObject());
                } else {
                    request.reply("payment-confirmation", confirmation(b, receipt));
                }
            }
        });

        b.on("payment/v1/confirm-goods", new BackendStandIn.Handler() {
            @Override
            public void handle(BackendStandIn.Request request) throws Exception {
                Receipt receipt = receipts.get(request.body.optString("receipt"));
                if (receipt == null || receipt.status == UNPAID) {
                    request.error("receipt " + request.body.optString("receipt") + " is not paid");
                    return;
                }
                JSONObject content = new JSONObject()
                        .put("receipt_id", receipt.id)
                        .put("cp_custom_id", receipt.init.opt("cp_custom_id"))
                        .put("confirmed_at", request.body.opt("confirmed_at"))
                        .put("extra_data", request.body.opt("extra_data"));
                request.reply("goods-confirmed", new JSONObject()
                        .put("receipt", receipt.id)
                        .put("cp_custom_id", receipt.init.isNull("cp_custom_id") ? "" : receipt.init.getString("cp_custom_id"))
                        .put("verification_data", LoginRules.verification(b, content)));
            }
        });
    }

    /** {kid, payload, signature} of the receipt's state: payload is the Base64 JSON the client decodes. */
    private static JSONObject confirmation(BackendStandIn b, Receipt receipt) throws JSONException, GeneralSecurityException {
        JSONObject content = new JSONObject()
                .put("receipt_id", receipt.id)
                .put("status_code", receipt.status);
        for (String key : CARRIED) {
            if (!receipt.init.isNull(key)) {
                content.put(key, receipt.init.get(key));
            }
        }
        return LoginRules.verification(b, content);
    }
}
