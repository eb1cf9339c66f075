/*
 * Opens one backend session at a time. initializeSession builds an MQTTService from the stored
 * server URI and installation id and connects it, then requestSession sends a JSON init request
 * tagged with a random id and waits for the reply carrying that id. A good reply goes to succeed,
 * which corrects ServerTime, keeps the service and session id, starts billing and sets
 * INITIALIZED. Any error goes to fail, which disconnects and returns to UNINITIALIZED so that a
 * later call can retry. The pending field ties each callback to its own attempt, and shared fields
 * are guarded by the enum instance's lock.
 */
package com.talrator.mysdk.core.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.billing.BillingService;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.net.mqtt.MQTTService;
import com.talrator.mysdk.core.net.mqtt.MQTTUtils;
import com.talrator.mysdk.core.net.mqtt.MessageReceivedListener;
import com.talrator.mysdk.core.net.mqtt.Subscription;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.util.Callback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Connects to the backend (Config.MQTT_SERVER_URI) and opens a session with session/v1/init.
 * Listeners stay registered until unregistered: each is told of every failed attempt and once of
 * the session, on the main thread.
 */
public enum SessionInitManager {
    INSTANCE;
    private static final Logger logger = Logger.getLogger(SessionInitManager.class);
    private static final String TAG = "MySDK_Session";
    private static final String SESSION_INIT_TOPIC = "session/v1/init";
    private static final String PLAYER_TOPIC = "players/%s";

    public enum State {
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED
    }

    public interface SessionInitListener {
        void onSessionInit();

        void onFailure();
    }

    /**
     * Kept in registration order; toldOfSession counts a prefix of this list, so new listeners
     * land after those already told.
     */
    private final List<SessionInitListener> listeners = new ArrayList<>();
    /** Listeners before this index have been told of the session. */
    private int toldOfSession;
    private State state = State.UNINITIALIZED;
    /** The service of the attempt in progress; results of any other attempt are dropped. */
    private MQTTService pending;
    private MQTTService mqttService;
    private String sessionId;

    public synchronized State getState() {
        return state;
    }

    public synchronized void registerSessionInitListener(SessionInitListener listener) {
        listeners.add(listener);
    }

    public synchronized void unregisterSessionInitListener(SessionInitListener listener) {
        // Removing a listener inside the told prefix shifts the rest left, so the count drops to
        // keep marking the same listeners; e.g. with three listeners and toldOfSession 2, removing
        // index 0 leaves two listeners and a count of 1.
        int index = listeners.indexOf(listener);
        if (index >= 0) {
            listeners.remove(index);
            if (index < toldOfSession) {
                toldOfSession--;
            }
        }
    }

    public synchronized MQTTService getMqttService() {
        return mqttService;
    }

    public synchronized String getSessionId() {
        return sessionId;
    }

    /** INITIALIZED: tells the listeners not yet told; INITIALIZING: nothing; else starts an attempt. */
    public void initializeSession(Context context) {
        // Only the application context goes on to the service and to billing, so they are never
        // handed an activity.
        final Context appContext = context.getApplicationContext();
        final MQTTService service;
        synchronized (this) {
            // A call made while an attempt runs is dropped; a listener registered by that caller
            // still hears the outcome.
            if (state == State.INITIALIZING) {
                return;
            }
            if (state == State.INITIALIZED) {
                service = null;
            } else {
                SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
                service = new MQTTService(appContext,
                        prefs.getString(Config.MQTT_SERVER_URI.key(), (String) Config.MQTT_SERVER_URI.defValue()),
                        prefs.getString(Config.INSTALLATION_ID.key(), (String) Config.INSTALLATION_ID.defValue()));
                // State and pending are set under the lock, so a concurrent call sees INITIALIZING
                // and returns.
                state = State.INITIALIZING;
                pending = service;
            }
        }
        // Notifying and connecting happen outside the lock, so callbacks from connect can take the
        // lock themselves.
        if (service == null) {
            notifySessionInit();
            return;
        }
        service.connect(new Callback<Void, ErrorResponse>() {
            @Override
            public void onResponse(Void result) {
                requestSession(appContext, service);
            }

            @Override
            public void onFailure(ErrorResponse errorResponse) {
                fail(service, "MQTT connection failed: " + errorResponse);
            }
        });
    }

    private void requestSession(final Context context, final MQTTService service) {
        // The random id lets the reply handler tell this attempt's answer from other messages
        // arriving on the player topic.
        final String requestId = UUID.randomUUID().toString();
        SharedPreferences prefs = PrefProvider.INSTANCE.getPrefs();
        JSONObject json;
        try {
            // A missing APP_ID or CHANNEL_ID preference falls back to its default turned into
            // text; a null default is therefore sent as the string "null".
            json = new JSONObject()
                    .put("app", prefs.getString(Config.APP_ID.key(), Config.APP_ID.defValue() + ""))
                    .put("installation_long", service.getClientId())
                    .put("channel_id", prefs.getString(Config.CHANNEL_ID.key(), Config.CHANNEL_ID.defValue() + ""))
                    .put("request_id", requestId);
        } catch (JSONException e) {
            fail(service, "Building session request failed: " + e);
            return;
        }
        // Passes the init topic, the player topic built from the client id (client id abc gives
        // players/abc), the body, a listener for replies and a callback for the send itself.
        MQTTUtils.INSTANCE.query(service, SESSION_INIT_TOPIC, String.format(PLAYER_TOPIC, service.getClientId()),
                json.toString(), new MessageReceivedListener() {
                    @Override
                    public void onMessageReceived(Subscription subscription, String message) {
                        JSONObject reply;
                        try {
                            reply = new JSONObject(message);
                        } catch (JSONException e) {
                            logger.w(TAG, "Ignoring a message that is not JSON: " + message);
                            return;
                        }
                        // Messages that are not JSON or carry another request_id are skipped, and
                        // the subscription stays open for the right reply.
                        if (!requestId.equals(reply.optString("request_id"))) {
                            logger.d(TAG, "Ignoring a reply to another request: " + message);
                            return;
                        }
                        // Unsubscribes as soon as the matching reply arrives, before it is
                        // checked, so no later message reaches this listener.
                        service.unsubscribe(subscription);
                        try {
                            // Any kind other than response counts as refused; a missing kind,
                            // payload, session_id or server_time throws and counts as malformed.
                            if (!"response".equals(reply.getString("kind"))) {
                                fail(service, "Session init refused: " + message);
                                return;
                            }
                            JSONObject payload = reply.getJSONObject("payload");
                            succeed(context, service, payload.getString("session_id"), payload.getLong("server_time"));
                        } catch (JSONException e) {
                            fail(service, "Malformed session reply: " + message);
                        }
                    }

                    @Override
                    public void onFailure(Subscription subscription, ErrorResponse errorResponse) {
                        service.unsubscribe(subscription);
                        fail(service, "Session init got no answer: " + errorResponse);
                    }
                }, new Callback<Void, ErrorResponse>() {
                    @Override
                    public void onResponse(Void result) {
                        logger.i(TAG, "Session init request sent");
                    }

                    @Override
                    public void onFailure(ErrorResponse errorResponse) {
                        // A send failure also goes to fail; if a reply has already settled the
                        // attempt, the pending check there ignores it.
                        fail(service, "Sending session init failed: " + errorResponse);
                    }
                });
    }

    private void succeed(Context context, MQTTService service, String newSessionId, long serverTime) {
        synchronized (this) {
            // Only the attempt still held in pending may finish; a late result from an older
            // attempt is dropped here.
            if (pending != service) {
                return;
            }
            pending = null;
            // The offset is set before the state turns INITIALIZED, so ServerTime is already
            // corrected when listeners hear of the session.
            ServerTime.setServerTime(serverTime);
            mqttService = service;
            sessionId = newSessionId;
            // Billing starts under the lock, so getState cannot report INITIALIZED before billing
            // has the session id.
            BillingService.INSTANCE.initialize(context, newSessionId, service);
            state = State.INITIALIZED;
        }
        logger.i(TAG, "Session initialized: " + newSessionId);
        notifySessionInit();
    }

    private void fail(MQTTService service, String reason) {
        final List<SessionInitListener> toTell;
        synchronized (this) {
            // Same pending guard as in succeed, so each attempt ends at most once, by either
            // success or failure.
            if (pending != service) {
                return;
            }
            pending = null;
            state = State.UNINITIALIZED;
            // Failure goes to a snapshot of every listener, including those told of an earlier
            // session; toldOfSession is left unchanged.
            toTell = new ArrayList<>(listeners);
        }
        logger.e(TAG, reason);
        service.disconnect();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (SessionInitListener listener : toTell) {
                    listener.onFailure();
                }
            }
        });
    }

    private void notifySessionInit() {
        final List<SessionInitListener> toTell;
        synchronized (this) {
            // Tells only the listeners after the told prefix and then moves the prefix to the end,
            // so each hears onSessionInit once; e.g. with 3 listeners and toldOfSession 1, indexes
            // 1 and 2 are told and the count becomes 3.
            toTell = new ArrayList<>(listeners.subList(toldOfSession, listeners.size()));
            toldOfSession = listeners.size();
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (SessionInitListener listener : toTell) {
                    listener.onSessionInit();
                }
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        // Runs at once when already on the main thread and posts there otherwise, so listener
        // callbacks run on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
