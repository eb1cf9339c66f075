/*
 * Singleton that talks to the anti-addiction service over MQTT. Session start, game start and
 * identity card checks each publish a request through query, then wait for the reply on the
 * player's topic. The busy flag lets only one request run at a time; a second caller at once gets
 * SDK_BUSY or ERROR_SDK_BUSY on its own thread. Each started request is meant to end in finish.
 * finish clears busy on the main thread, caches the age, remaining play time and balance from a
 * successful reply, and then calls the handler there. The store prompt for minors is built from
 * those cached values.
 */
package com.talrator.mysdk.core.antiaddiction;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talrator.mysdk.api.antiaddiction.AntiAddictionEventListener;
import com.talrator.mysdk.api.antiaddiction.StorePromptDialogData;
import com.talrator.mysdk.api.antiaddiction.rid.RidCheckCallback;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.antiaddiction.rid.IdentityCardNumber;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginData;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.net.mqtt.MQTTService;
import com.talrator.mysdk.core.net.mqtt.MQTTUtils;
import com.talrator.mysdk.core.net.mqtt.MessageReceivedListener;
import com.talrator.mysdk.core.net.mqtt.Subscription;
import com.talrator.mysdk.core.session.SessionInitManager;
import com.talrator.mysdk.core.util.Callback;
import com.talrator.mysdk.core.util.ResourceProvider;

import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server whether the logged-in player may play, and checks identity cards. One request
 * runs at a time; results are delivered on the main thread.
 */
public enum AntiAddictionManager {
    INSTANCE;
    private static final Logger logger = Logger.getLogger(AntiAddictionManager.class);

    private static final String TOPIC_SESSION = "antiaddiction/v1/session";
    private static final String TOPIC_GAME_START = "antiaddiction/v1/game-start";
    private static final String TOPIC_RID = "antiaddiction/v1/rid";

    /**
     * Set by query when a request starts and cleared only in finish, on the main thread. A request
     * therefore counts as running until its outcome has been posted.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    // Values of the last reply; -1 is unknown / no limit.
    private volatile int userAge = -1;
    private volatile long remainingPlayTime = -1;
    private volatile int remainingBalanceInFens = -1;

    /**
     * The outcome of a query as delivered by finish on the main thread: onReply gets the reply's
     * payload, and onError gets an error text.
     */
    private interface ReplyHandler {
        void onReply(JSONObject payload);

        void onError(String errMsg);
    }

    public void startAntiAddictionSession(LoginData loginData, final AntiAddictionCallback callback) {
        // Sends an empty body; query adds the request ID and player ID to it.
        boolean started = query(TOPIC_SESSION, new JSONObject(), new ReplyHandler() {
            @Override
            public void onReply(JSONObject payload) {
                // Maps payload.result to a constant by enum name, so "TIME_OVER" becomes
                // TIME_OVER. An unrecognized result becomes GENERAL_ERROR.
                callback.onResult(result(AntiAddictionCallback.ResultCode.class, payload,
                        AntiAddictionCallback.ResultCode.GENERAL_ERROR));
            }

            @Override
            public void onError(String errMsg) {
                callback.onResult(AntiAddictionCallback.ResultCode.GENERAL_ERROR);
            }
        });
        // query returned false, so nothing was sent. SDK_BUSY is reported immediately on the
        // caller's thread, not on the main thread.
        if (!started) {
            callback.onResult(AntiAddictionCallback.ResultCode.SDK_BUSY);
        }
    }

    public void requestGameStart(final AntiAddictionEventListener listener) {
        boolean started = query(TOPIC_GAME_START, new JSONObject(), new ReplyHandler() {
            @Override
            public void onReply(JSONObject payload) {
                listener.onAntiAddictionEvent(result(AntiAddictionEventListener.EventCode.class, payload,
                        AntiAddictionEventListener.EventCode.GENERAL_ERROR));
            }

            @Override
            public void onError(String errMsg) {
                listener.onAntiAddictionEvent(AntiAddictionEventListener.EventCode.GENERAL_ERROR);
            }
        });
        if (!started) {
            listener.onAntiAddictionEvent(AntiAddictionEventListener.EventCode.SDK_BUSY);
        }
    }

    public void checkRid(String userName, String rid, final RidCheckCallback callback) {
        // Null, empty or whitespace-only names fail here, synchronously, before the number is
        // parsed and before the busy flag is touched.
        if (userName == null || userName.trim().isEmpty()) {
            callback.onFailure(RidCheckCallback.ERROR_EMPTY_NAME, ResourceProvider.INSTANCE.getString(R.string.my_aa_rid_error_name));
            return;
        }
        IdentityCardNumber number = IdentityCardNumber.parse(rid);
        // A null from parse counts as an invalid number, and nothing is sent.
        if (number == null) {
            callback.onFailure(RidCheckCallback.ERROR_INVALID_RID, ResourceProvider.INSTANCE.getString(R.string.my_aa_rid_error_number));
            return;
        }
        try {
            // Sends the trimmed name and the parsed number's getNumber value, not the raw input
            // strings.
            JSONObject body = new JSONObject().put("name", userName.trim()).put("rid", number.getNumber());
            boolean started = query(TOPIC_RID, body, new ReplyHandler() {
                @Override
                public void onReply(JSONObject payload) {
                    // finish has already stored the reply's age in userAge before this runs. An
                    // age of -1 here means the reply had no usable age field.
                    callback.onSuccess(payload.optInt("age", -1));
                }

                @Override
                public void onError(String errMsg) {
                    callback.onFailure(RidCheckCallback.ERROR_GENERAL, errMsg);
                }
            });
            if (!started) {
                callback.onFailure(RidCheckCallback.ERROR_SDK_BUSY, ResourceProvider.INSTANCE.getString(R.string.my_aa_rid_error_busy));
            }
        } catch (JSONException e) {
            // Building the body failed, so query was never called and busy was never set.
            callback.onFailure(RidCheckCallback.ERROR_GENERAL, e.toString());
        }
    }

    public int getUserAge() {
        return userAge;
    }

    public boolean isAdult() {
        // Returns false for an unknown age (-1). A player counts as adult only after a reply that
        // carried an age of 18 or more.
        return userAge >= 18;
    }

    public long getRemainingPlayTime() {
        return remainingPlayTime;
    }

    public int getRemainingBalanceInFens() {
        return remainingBalanceInFens;
    }

    /**
     * @return the store prompt for a minor, null for an adult or an unknown age
     */
    public StorePromptDialogData getStorePromptDialogData() {
        // Reads the volatile field once, so every check below uses the same age.
        int age = userAge;
        if (age < 0 || age >= 18) {
            return null;
        }
        Context context = ResourceProvider.INSTANCE.getContext();
        // Chooses the limit text by age band: under 8, 8 to 15, or 16 to 17. For example, age 12
        // selects the 8_15 resource.
        String message = context.getString(age < 8 ? R.string.my_aa_store_limit_under8
                : age < 16 ? R.string.my_aa_store_limit_8_15 : R.string.my_aa_store_limit_16_17);
        int balance = remainingBalanceInFens;
        // A known balance is appended in yuan: 1234 fen formats as 12.34, and 5 fen as 0.05. A
        // balance of -1 leaves the message without it.
        if (balance >= 0) {
            message = context.getString(R.string.my_aa_store_balance, message,
                    String.format(Locale.US, "%d.%02d", balance / 100, balance % 100));
        }
        return new StorePromptDialogData(context.getString(R.string.my_aa_store_title), message);
    }

    public void onStoreEntered() {
        // Adults and players of unknown age get null, and no dialog is shown.
        final StorePromptDialogData data = getStorePromptDialogData();
        if (data == null) {
            return;
        }
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                new AntiAddictionAlertDialog(activity, data.getTitle(), data.getMessage(),
                        ResourceProvider.INSTANCE.getString(R.string.my_common_btn_ok),
                        new AntiAddictionAlertDialog.ResultCallback() {
                            // The button only dismisses the dialog; this callback does nothing.
                            @Override
                            public void onResult() {
                            }
                        }).show();
            }
        });
    }

    private static <T extends Enum<T>> T result(Class<T> type, JSONObject payload, T fallback) {
        try {
            // Any string that names no constant of the type makes valueOf throw, and the fallback
            // is returned instead. Matching is case-sensitive, so "TIME_OVER" matches but
            // "time_over" does not.
            return Enum.valueOf(type, payload.optString("result"));
        } catch (IllegalArgumentException e) {
            logger.e("MySDK_AntiAddiction", "Unknown result: " + payload);
            return fallback;
        }
    }

    /**
     * Sends the player's request; false when another request is in flight. The reply is the
     * message on players/<clientId> that carries this request's ID.
     */
    private boolean query(String topic, JSONObject body, final ReplyHandler handler) {
        // Claims the busy flag atomically. Only the caller that flips it from false to true
        // proceeds; every other caller gets false and must report busy itself.
        if (!busy.compareAndSet(false, true)) {
            return false;
        }
        // Without an initialized session the request still counts as started. The error goes
        // through finish, which clears busy, and true is returned so the caller does not also
        // report busy.
        if (SessionInitManager.INSTANCE.getState() != SessionInitManager.State.INITIALIZED) {
            finish(handler, null, "No session");
            return true;
        }
        final MQTTService mqttService = SessionInitManager.INSTANCE.getMqttService();
        // A fresh random ID ties the reply to this request, because every reply arrives on the
        // same player topic.
        final String requestId = UUID.randomUUID().toString();
        try {
            // Adds both IDs to the caller's body object in place. The player ID comes from the
            // current login.
            body.put("request_id", requestId)
                    .put("player_id", LoginManager.INSTANCE.getLoginInfo().getPlayerID());
        } catch (JSONException e) {
            finish(handler, null, e.toString());
            return true;
        }
        logger.i("MySDK_AntiAddiction", "Query " + topic + ": " + body);
        // Publishes on the topic and listens on players/<clientId>. A success of the last callback
        // does nothing; only its failure ends the request.
        MQTTUtils.INSTANCE.query(mqttService, topic, "players/" + mqttService.getClientId(), body.toString(),
                new MessageReceivedListener() {
                    @Override
                    public void onFailure(Subscription subscription, ErrorResponse errorResponse) {
                        // Drops the subscription before finishing, just as a matching reply does.
                        mqttService.unsubscribe(subscription);
                        finish(handler, null, errorResponse.toString());
                    }

                    @Override
                    public void onMessageReceived(Subscription subscription, String message) {
                        JSONObject json;
                        try {
                            json = new JSONObject(message);
                        } catch (JSONException e) {
                            // Unparseable messages are skipped without unsubscribing, so the
                            // request keeps waiting for its own reply.
                            logger.w("MySDK_AntiAddiction", "Ignoring message: " + message);
                            return;
                        }
                        // Replies to other requests share the player topic and are skipped.
                        if (!requestId.equals(json.optString("request_id"))) {
                            return;
                        }
                        // Unsubscribes once the matching reply arrives; this one message ends the
                        // request.
                        mqttService.unsubscribe(subscription);
                        JSONObject payload = json.optJSONObject("payload");
                        // Only a reply of kind "response" that carries a payload object counts as
                        // success. Anything else goes to errorText.
                        if ("response".equals(json.optString("kind")) && payload != null) {
                            finish(handler, payload, null);
                        } else {
                            finish(handler, null, errorText(payload, message));
                        }
                    }
                }, new Callback<Void, ErrorResponse>() {
                    @Override
                    public void onResponse(Void result) {
                    }

                    @Override
                    public void onFailure(ErrorResponse errorResponse) {
                        // A failed send ends the request with the send's error text.
                        finish(handler, null, errorResponse.toString());
                    }
                });
        return true;
    }

    private static String errorText(JSONObject payload, String message) {
        try {
            // Takes the reply's detail string, parses it as JSON and uses its errors field as the
            // message. If the payload is null, detail is missing or not JSON, or errors is absent,
            // the raw message is used instead.
            return new JSONObject(payload.getString("detail")).getString("errors");
        } catch (Exception e) {
            return message;
        }
    }

    private void finish(final ReplyHandler handler, final JSONObject payload, final String errMsg) {
        // Posts to the main thread so that clearing busy, updating the cached values and calling
        // the handler happen there in one step, in that order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // busy is cleared before the handler runs, so a handler may start the next request
                // right away.
                busy.set(false);
                if (payload == null) {
                    logger.e("MySDK_AntiAddiction", "Request failed: " + errMsg);
                    handler.onError(errMsg);
                    return;
                }
                // Each value is updated only when the reply has that field; otherwise the last
                // known value is kept. For example, a reply carrying only age 16 leaves play time
                // and balance unchanged.
                userAge = payload.optInt("age", userAge);
                remainingPlayTime = payload.optLong("remaining_playtime_s", remainingPlayTime);
                remainingBalanceInFens = payload.optInt("remaining_balance_fen", remainingBalanceInFens);
                handler.onReply(payload);
            }
        });
    }
}
