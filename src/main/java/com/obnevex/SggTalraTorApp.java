/*
 * Application subclass that sets up two analytics paths and exposes static entry points for other
 * code to call. The constructor stores the instance in a static field, and every static method
 * checks that field before using it. onCreate runs the mysdk startup hook, then builds and
 * initializes an SggTracking and sends a "create" event through it. The AppLog SDK is configured
 * only on demand, through oceanEngineInit, from manifest metadata. The remaining static methods
 * forward user IDs, custom events, payments and registrations to AppLog or GameReportHelper, and
 * each one catches and logs any exception.
 */
package com.obnevex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;

import org.json.JSONObject;

public class SggTalraTorApp extends android.app.Application
{
    private static final String LOG_TAG = "Sgg";
    /**
     * Set only after AppLog.init returns, so a failed attempt can be retried by a later
     * oceanEngineInit call.
     */
    private boolean _oceanEngineInitialized;
    private SggTracking _tracking;
    private static SggTalraTorApp _instance;

    public SggTalraTorApp()
    {
        // Published here so the static entry points can reach the instance; isInitialized tests
        // only this field.
        _instance = this;
        _tracking = new SggTracking(this);
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate runs, so classes stored in them can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        Log.d(LOG_TAG, "onCreate called");
        super.onCreate();
        com.talrator.mysdk.api.App.applicationOnCreate(this);

        // Replaces the tracker made in the constructor; only this instance is initialized, and
        // trackUnity later reaches it.
        _tracking = new SggTracking(this);
        _tracking.initialize();
        _tracking.track("create");
    }

    private String initializeOceanEngine() {
        Log.d(LOG_TAG, "initializing OceanEngine SDK");
        if (_oceanEngineInitialized) {
            Log.d(LOG_TAG, "OceanEngine SDK already initialized");
            return "already_initialized";
        }
        try {
            // A missing int or boolean key reads as 0 or false, and a missing channel reads as
            // null; if the metadata block is absent, the read throws and lands in the catch.
            ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            int appId = ai.metaData.getInt("ocean_app_id");
            String channel = ai.metaData.getString("ocean_channel");
            boolean oaidEnabled = ai.metaData.getBoolean("ocean_oaid_enable");
            boolean playSessionEnabled = ai.metaData.getBoolean("ocean_play_session_enable");
            boolean debugEnabled = ai.metaData.getBoolean("ocean_debug_enable");
            boolean macEnabled = ai.metaData.getBoolean("ocean_mac_enable");
            boolean androidIdEnabled = ai.metaData.getBoolean("ocean_android_id_enable");
            boolean operatorEnabled = ai.metaData.getBoolean("ocean_operator_info_enable");

            // The app ID is stored as an int in the manifest but passed to InitConfig as its
            // decimal string, so 12345 becomes "12345".
            InitConfig config = new InitConfig(Integer.toString(appId), channel);
            config.setUriConfig(0);
            config.setOaidEnabled(oaidEnabled);
            config.setEnablePlay(playSessionEnabled);
            config.setImeiEnable(false);
            config.setMacEnable(macEnabled);
            config.setAndroidIdEnabled(androidIdEnabled);
            config.setOperatorInfoEnabled(operatorEnabled);
            config.setGaidEnabled(false);
            config.setLogEnable(debugEnabled);
            // Debug mode sends events unencrypted and uncompressed and turns on the SDK dev tools;
            // non-debug mode does the reverse.
            AppLog.setEncryptAndCompress(!debugEnabled);
            AppLog.setDevToolsEnable(debugEnabled);
            AppLog.init(this, config);

            _oceanEngineInitialized = true;
            Log.d(LOG_TAG, "OceanEngine SDK initialized");
            return "ok";
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "Caught exception initializing ocean engine\n " + ex);
            // The exception message becomes the status, so callers receive "ok",
            // "already_initialized", "not_initialized" or an error text.
            return ex.getMessage();
        }
    }

    private static boolean isInitialized() {
        if (_instance == null)
        {
            Log.e(LOG_TAG, "SggTalraTorApp was not initialized");
            return false;
        }
        return true;
    }

    public static String oceanEngineInit() {
        // This only proves the Application was constructed; it says nothing about whether AppLog
        // has been set up.
        if (isInitialized()) {
            return _instance.initializeOceanEngine();
        }
        return "not_initialized";
    }

    /**
     * Sets the unique user id for OceanEngine.
     */
    public static void setOceanEngineUniqueUserId(String uniqueId) {

        if (!isInitialized()) {
            return;
        }

        try {
            AppLog.setUserUniqueID(uniqueId);
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "Exception setting OE userId\n" + ex);
        }
    }

    public static void trackOceanEngineAddiction(String eventName) {

        if (!isInitialized()) {
            return;
        }

        try {
            JSONObject params = new JSONObject();
            params.put("origin_event", eventName);
            AppLog.onEventV3("game_addiction", params);
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "Exception tracking OE addiction\n" + ex);
        }
    }

    public static void trackOceanEngineEvent(String eventName) {

        if (!isInitialized()) {
            return;
        }

        try {
            AppLog.onEventV3(eventName);
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "Exception tracking OE event\n" + ex);
        }
    }

    public static void trackOceanEnginePayment(String productId, String productName, String orderId, int price) {

        if (!isInitialized()) {
            return;
        }

        try {
            // Reports a single successful in-app purchase with quantity 1 and currency fixed to
            // CNY; the price is passed through as given.
            GameReportHelper.onEventPurchase(
                    "IAP",
                    productId,
                    productName,
                    1,
                    orderId,
                    "CNY",
                    true,
                    price);
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "Caught exception tracking payment\n" + ex);
        }
    }

    public static void trackOceanEngineRegister(String method) {

        if (!isInitialized()) {
            return;
        }

        try {
            GameReportHelper.onEventRegister(method, true);
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "Exception tracking OE register\n" + ex);
        }
    }

    public static void trackUnity(String event) {
        // The event is dropped inside SggTracking if its initialization failed.
        Log.d(LOG_TAG, "trackUnity " + event);
        if (isInitialized()) {
            _instance._tracking.track(event);
        }
    }
}
