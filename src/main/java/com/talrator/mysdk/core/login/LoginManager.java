/*
 * Coordinates sign-in and sign-out across the registered login systems, and reports each outcome
 * to the state listeners. It chooses between a direct login, a remembered preferred system, local
 * login and a chooser dialog. A login runs through doLogin, which picks a system, and then login,
 * which calls that system's own doLogin and, when the system asks for it, a server token check in
 * getOrVerifyToken. Each path ends in handleLoginSuccess or handleLoginFailure. The singleton
 * holds the shared state: the registered systems, the logged-in system, the current LoginInfo and
 * the listeners, while the preferred system's name persists in shared preferences across launches.
 * Systems should be registered before doLogin or doLogout, since the list size decides the flow,
 * and a listener registered before a system is added is not passed on to that system.
 */
package com.talrator.mysdk.core.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import com.talrator.mysdk.api.analytics.AnalyticsEvent;
import com.talrator.mysdk.api.login.LoginInfo;
import com.talrator.mysdk.api.login.LoginState;
import com.talrator.mysdk.api.login.LoginStateListener;
import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.analytics.AnalyticsManager;
import com.talrator.mysdk.core.app.ForegroundActivityExecutor;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.multilogin.MultiLoginChoiceDialog;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.ui.dialog.CustomOptionDialog;
import com.talrator.mysdk.core.util.Callback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * A single-element enum gives one shared instance, so every caller sees the same lists, login
 * state and listeners.
 */
public enum LoginManager {
    INSTANCE;

    private final static Logger logger = Logger.getLogger(LoginManager.class);

    /**
     * Registration order is the order handed to the chooser dialog, and a chosen position indexes
     * straight into this list; with exactly one entry, index 0 is used without any dialog.
     */
    private final List<LoginSystem> loginSystemList = new ArrayList<>();
    /**
     * Filled only by the two-argument registerLoginSystem, so systems registered without a style
     * have no entry here.
     */
    private final Map<LoginSystem, Integer> multiLoginRowStyleResMap = new HashMap<>();
    /**
     * Set on each successful login and cleared on each failure; getLoginData reads it, and logout
     * leaves it unchanged.
     */
    private LoginSystem loggedInLoginSystem = null;
    /**
     * Starts as LOGGED_OUT, is rebuilt as LOGGED_IN on success and is reset to LOGGED_OUT by a
     * logout with status 0 or 1.
     */
    private LoginInfo loginInfo = new LoginInfo.Builder(LoginState.LOGGED_OUT).build();
    // Can be modified while iterating so CopyOnWriteArrayList
    private final List<LoginStateListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Ends any failed attempt: it may forget the preferred system, drops the logged-in system and
     * tells every listener whether the user cancelled or the login failed.
     */
    private void handleLoginFailure(@NonNull final ErrorResponse errorResp) {
        logger.e("MySDK_Login", "LoginManager: login failed: "+errorResp);

        // A cancel keeps the remembered system, so the next doLogin can go straight to it again;
        // any other error removes it, so the next doLogin has no preferred system.
        if (errorResp.getErrCode() != LoginSystemErrorCode.USER_CANCELLED.getErrCode()) {
            unsetPreferredLoginSystem();
        }
        loggedInLoginSystem = null;

        LoginState loginErrorState = LoginState.LOGIN_FAILED;
        // Only the cancel code becomes LOGIN_CANCELED; every other code, including server, player
        // ID and JSON errors, is reported as LOGIN_FAILED.
        if (errorResp.getErrCode() == LoginErrorCode.USER_CANCELLED.getErrCode()) {
            loginErrorState = LoginState.LOGIN_CANCELED;
        }
        for (LoginStateListener listener : listeners) {
            listener.onLoginStateChanged(loginErrorState);
        }
    }

    /**
     * Callers must rebuild loginInfo before calling this, because listeners are sent the state
     * read from loginInfo and not a fixed LOGGED_IN.
     */
    private void handleLoginSuccess(final LoginSystem loginSystem) {
        setPreferredLoginSystem(loginSystem);

        loggedInLoginSystem = loginSystem;
        for (LoginStateListener listener : listeners) {
            listener.onLoginStateChanged(loginInfo.getLoginState());
        }
    }

    /**
     * True only when a foreground activity exists and its class name exactly matches the
     * configured main activity name; with no foreground activity it returns false.
     */
    private boolean isLaunchedFromMainActivity() {
        boolean isLaunchedFromMainActivity = false;
        Activity currentActivity = ForegroundActivityExecutor.INSTANCE.getActivity();
        if (currentActivity != null) {
            // The default value is concatenated into a String because defValue is used here as a
            // general object, not a typed string.
            String mainActivityName = PrefProvider.INSTANCE.getPrefs().getString(Config.MAIN_ACTIVITY.key(), "" + Config.MAIN_ACTIVITY.defValue());
            if (currentActivity.getClass().getName().compareTo(mainActivityName) == 0) {
                isLaunchedFromMainActivity = true;
            }
        }
        return isLaunchedFromMainActivity;
    }

    /**
     * Server path of a login: sends the system's LoginData to LoginService and turns the reply
     * into LoginInfo, or into a failure with an analytics event.
     */
    private void getOrVerifyToken(final LoginSystem loginSystem, final LoginData loginData) {
        logger.i("MySDK_Login","LoginManager: getOrVerifyToken()");
        LoginService.INSTANCE.getOrVerifyToken(loginData, new Callback<ServerLoginResult, ErrorResponse>() {
            @Override
            public void onResponse(final ServerLoginResult responseData) {
                logger.i("MySDK_Login","Server login result, player ID: "+responseData.getTalraTorPlayerID());
                try {
                    // A null or empty player ID from the server counts as a failure even though
                    // the request itself succeeded.
                    if ((responseData.getTalraTorPlayerID() == null) || responseData.getTalraTorPlayerID().isEmpty()) {
                        logger.e("MySDK_Login","getOrVerifyToken failed: error with Talrator PlayerID in ServerLoginResult");
                        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                            {
                                put("state", "failure");
                                put("reason", "talrator_playerid_serverLoginResult");
                            }
                        }));
                        handleLoginFailure(new ErrorResponse(LoginErrorCode.TALRATOR_PLAYERID.getErrCode(), "error with Talrator PlayerID in ServerLoginResult"));
                    } else {
                        // The player ID and verification come from the server reply, while the
                        // vendor name comes from the LoginData the system produced.
                        loginInfo = new LoginInfo.Builder(LoginState.LOGGED_IN).
                                withPlayerID(responseData.getTalraTorPlayerID()).
                                withVerification(responseData.getVerification()).
                                withVendorName(loginData.getVendorName()).build();

                        // This can throw JSONException, which the catch below reports as
                        // LOGIN_JSON_ERROR instead of letting it escape the callback.
                        loginSystem.parseVendorParams(responseData.getVendorParam());
                        handleLoginSuccess(loginSystem);
                    }
                } catch (final JSONException e) {
                    logger.e("MySDK_Login","LoginSystem - parseVendorParams failed: " + e);
                    AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                        {
                            put("state", "failure");
                            put("reason", "vendor-params");
                        }
                    }));
                    handleLoginFailure(new ErrorResponse(LoginErrorCode.LOGIN_JSON_ERROR.getErrCode(), e.getMessage()));
                }
            }

            @Override
            public void onFailure(ErrorResponse errResp) {
                logger.e("MySDK_Login","LoginService - getOrVerifyToken failed: "+errResp.toString());
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                    {
                        put("state", "failure");
                        put("reason", "login-service");
                    }
                }));
                // When the system returns true, it has taken over the expired-token case by
                // logging in again itself, so no failure is reported here.
                if (!loginSystem.reloginIfTokenExpired(errResp)) {
                    handleLoginFailure(errResp);
                }
            }
        });
    }

    /**
     * Turns the stored name back into a system: the local and default names each give a new
     * instance, and any other name must match a registered system's getName. An unknown name is
     * removed from preferences, so later calls return null at once without searching again.
     */
    @Nullable
    private LoginSystem getPreferredLoginSystem(){
        String prefLoginSystemName = PrefProvider.INSTANCE.getPrefs().getString(Config.PREFERRED_LOGIN_SYSTEM.key(), null);
        if(prefLoginSystemName != null){
            logger.i("MySDK_Login","Currently set preferred login system: "+prefLoginSystemName);
            if(prefLoginSystemName.equals(LocalLoginSystem.name)){
                return new LocalLoginSystem();
            }else if(prefLoginSystemName.equals(DefaultLoginSystem.name)){
                return new DefaultLoginSystem();
            }else {
                for (LoginSystem loginSystem : loginSystemList) {
                    if (prefLoginSystemName.equals(loginSystem.getName())) {
                        return loginSystem;
                    }
                }
                // Preferred LoginSystem not found in list of registered LoginSystems
                logger.e("MySDK_Login","Preferred login system not found in list of logins: "+prefLoginSystemName);
                unsetPreferredLoginSystem();
            }
        }
        return null;
    }

    /**
     * Asks the chosen system to log in, and then either verifies its LoginData with the server or,
     * when the system needs no verification, accepts that data directly.
     */
    private void login(final LoginSystem loginSystem) {
        loginSystem.doLogin(new Callback<LoginData, ErrorResponse>() {
            @Override
            public void onResponse(final LoginData responseData) {
                if (loginSystem.needToVerifyLogin()) {
                    getOrVerifyToken(loginSystem, responseData);
                } else {
                    // Without server verification, the LoginData itself must carry a non-empty
                    // player ID, or the login fails with the player ID error code.
                    if ((responseData.getPlayerId() == null) || responseData.getPlayerId().isEmpty()) {
                        logger.e("MySDK_Login","doLogin failed: error with Talrator PlayerID in loginData");
                        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                            {
                                put("state", "failure");
                                put("reason", "talrator_playerid_loginData");
                            }
                        }));
                        handleLoginFailure(new ErrorResponse(LoginErrorCode.TALRATOR_PLAYERID.getErrCode(), "error with Talrator PlayerID in loginData"));
                    } else {
                        // No verification value is set on this path, since nothing was checked
                        // with the server.
                        loginInfo = new LoginInfo.Builder(LoginState.LOGGED_IN).
                                withPlayerID(responseData.getPlayerId()).
                                withVendorName(responseData.getVendorName()).build();
                        handleLoginSuccess(loginSystem);
                    }
                }
            }

            @Override
            public void onFailure(ErrorResponse errorResp) {
                logger.e("MySDK_Login","loginSystem - doLogin failed: "+errorResp.toString());
                AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
                    {
                        put("state", "failure");
                        put("reason", "login-system");
                    }
                }));
                handleLoginFailure(errorResp);
            }
        });
    }

    /**
     * Maps the system's logout status to a listener state: 0 gives LOGGED_OUT, 1 gives
     * LOGOUT_RESTART, 2 gives LOGOUT_CANCELED and any other value, for example 3, gives
     * LOGOUT_FAILED.
     */
    private void logout(final LoginSystem logSys) {
        logger.i("MySDK_Login","logout() - IN");
        logSys.doLogout(new LogoutCallback() {
            @Override
            public void onResponse(int statusCode) {
                logger.i("MySDK_Login","doLogout() onResponse() statusCode="+statusCode);
                LoginState logoutState = LoginState.LOGOUT_FAILED;
                if (statusCode == 0) {
                    logoutState = LoginState.LOGGED_OUT;
                } else if (statusCode == 1) {
                    logoutState = LoginState.LOGOUT_RESTART;
                } else if (statusCode == 2) {
                    logoutState = LoginState.LOGOUT_CANCELED;
                }

                // Only statuses 0 and 1 clear the session. A cancelled or failed logout keeps
                // loginInfo, the local player ID and the preferred system as they were.
                if ((statusCode == 0) || (statusCode == 1)) {
                    // Reset loginInfo
                    loginInfo = new LoginInfo.Builder(LoginState.LOGGED_OUT).build();
                    // Regenerate the local player ID
                    String localPlayerId = UUID.randomUUID().toString();
                    // The stored local player ID is replaced by a new random UUID, so the next
                    // session does not reuse the previous local identity.
                    PrefProvider.INSTANCE.getPrefs().edit().putString(Config.LOCAL_PLAYER_ID.key(), localPlayerId).apply();
                    unsetPreferredLoginSystem();
                    PrefProvider.INSTANCE.getPrefs().edit().commit();
                }

                for (LoginStateListener listener : listeners) {
                    listener.onLoginStateChanged(logoutState);
                }
            }
        });
    }

    /**
     * Remembers the system by name, so the next doLogin can reuse it without showing the chooser.
     */
    private void setPreferredLoginSystem(@NonNull LoginSystem loginSystem){
        SharedPreferences.Editor editor = PrefProvider.INSTANCE.getPrefs().edit();
        editor.putString(Config.PREFERRED_LOGIN_SYSTEM.key(), loginSystem.getName());

        // A login with any non-local system also clears FORCE_SKIP_LOGIN. After that, a later
        // doLogin outside the game with no preferred system shows the chooser instead of going
        // straight to local login.
        if(!loginSystem.getName().equals(LocalLoginSystem.name)){
            editor.putBoolean(Config.FORCE_SKIP_LOGIN.key(),false);
        }
        editor.apply();
        logger.i("MySDK_Billing","Preferred login system set to "+loginSystem.getName());
    }

    /**
     * Confirmation dialog shown before logging out when several systems are registered. The
     * negative button confirms the logout, and the positive button cancels it.
     */
    private void showLogoutDialog(){
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(Activity activity) {
                final CustomOptionDialog dialog = new CustomOptionDialog(activity);
                dialog.setCancelable(true);

                dialog.show();
                dialog.titleTextView.setText(R.string.my_multilogin_dialog_logout_title);
                dialog.msgTextView.setText(R.string.my_multilogin_dialog_logout_msg);
                dialog.negativeButton.setText(R.string.my_multilogin_dialog_logout_button_text);
                dialog.positiveButton.setText(R.string.my_multilogin_dialog_logout_cancel_button_text);

                dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The logout targets the stored preferred system, not loggedInLoginSystem;
                        // with no preferred system, listeners get LOGOUT_FAILED and no system is
                        // called.
                        LoginSystem loginSystem = getPreferredLoginSystem();
                        if (loginSystem != null) {
                            logout(loginSystem);
                        } else {
                            // No preferred login system to log out from
                            for (LoginStateListener listener : listeners) {
                                listener.onLoginStateChanged(LoginState.LOGOUT_FAILED);
                            }
                        }
                    }
                });

                dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        dialog.dismiss();
                        for (LoginStateListener listener : listeners) {
                            listener.onLoginStateChanged(LoginState.LOGOUT_CANCELED);
                        }
                    }
                });

                // Dismissing the dialog with back or an outside touch is reported the same way as
                // the cancel button.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        for (LoginStateListener listener : listeners) {
                            listener.onLoginStateChanged(LoginState.LOGOUT_CANCELED);
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the login chooser on the UI thread of the foreground activity. showSkipLogin decides
     * whether the dialog offers skipping, and the user's choice feeds into login or into a cancel
     * failure.
     */
    private void showMultiLoginDialog(final boolean showSkipLogin){
        ForegroundActivityExecutor.INSTANCE.executeInActivity(new ForegroundActivityExecutor.Task() {
            @Override
            public void execute(final Activity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final MultiLoginChoiceDialog dialog = new MultiLoginChoiceDialog(
                                activity,
                                loginSystemList,
                                multiLoginRowStyleResMap,
                                showSkipLogin,
                                new Callback<Integer, Void>() {
                                    @Override
                                    public void onResponse(final Integer pos) {
                                        // A position outside the list falls back to local login
                                        LoginSystem loginSystem;
                                        // Any position outside the list falls to local login: with
                                        // three systems, 0 to 2 select a system, while 3 or -1
                                        // select LocalLoginSystem.
                                        if ((pos < 0) || (pos >= loginSystemList.size())) {
                                            loginSystem = new LocalLoginSystem();
                                        } else {
                                            loginSystem = loginSystemList.get(pos);
                                        }
                                        login(loginSystem);
                                    }

                                    @Override
                                    public void onFailure(Void error) {
                                        logger.i("MySDK_Login","onFailure() MultiLoginChoiceDialog");
                                        // Closing the chooser without a choice is reported with
                                        // the cancel code, so listeners get LOGIN_CANCELED.
                                        handleLoginFailure(new ErrorResponse(LoginErrorCode.USER_CANCELLED.getErrCode(), "User cancelled login"));
                                    }
                                });
                        // The chooser can be dismissed only when it is shown over the configured
                        // main activity.
                        dialog.setCancelable(isLaunchedFromMainActivity());
                        dialog.show();
                    }
                });
            }
        });
    }

    private void unsetPreferredLoginSystem(){
        PrefProvider.INSTANCE.getPrefs().edit().remove(Config.PREFERRED_LOGIN_SYSTEM.key()).apply();
        logger.i("MySDK_Login","Preferred login system unset");
    }

    /**
     * Picks a system and starts a login. With zero or one system and no forced chooser, it logs in
     * directly. Otherwise a remembered preferred system is reused, except for a remembered local
     * login while in game. For example, with two systems, no preferred system, inGame false and
     * FORCE_SKIP_LOGIN set, it starts a local login without a dialog.
     */
    public void doLogin(final boolean inGame) {
        logger.i("MySDK_Login","LoginManager: doLogin()");
        AnalyticsManager.INSTANCE.notifyEvent(new AnalyticsEvent("LOGIN", "mysdk", new HashMap<String, Object>() {
            {
                put("state", "start");
            }
        }));

        // FORCE_MULTILOGIN - show multilogin dialog regardless of number of registered loginSystems
        // MULTILOGIN_SKIP_LOGIN - show skip login button in multilogin dialog or not.
        // FORCE_SKIP_LOGIN - skip login chooser dialog and go for local login always.
        boolean forceMultiLogin = PrefProvider.INSTANCE.getPrefs().getBoolean(Config.FORCE_MULTILOGIN.key(), (Boolean) Config.FORCE_MULTILOGIN.defValue());
        boolean multiLoginSkipLogin = PrefProvider.INSTANCE.getPrefs().getBoolean(Config.MULTILOGIN_SKIP_LOGIN.key(), (Boolean) Config.MULTILOGIN_SKIP_LOGIN.defValue());
        boolean forceSkipLogin = PrefProvider.INSTANCE.getPrefs().getBoolean(Config.FORCE_SKIP_LOGIN.key(), (Boolean) Config.FORCE_SKIP_LOGIN.defValue());

        // Here preferences are not consulted: the single registered system is used, or a new
        // DefaultLoginSystem when none is registered.
        if ((loginSystemList.size() <= 1) && !forceMultiLogin) {
            login(loginSystemList.size() > 0 ? loginSystemList.get(0) : new DefaultLoginSystem());
        } else {
            LoginSystem loginSystem = getPreferredLoginSystem();
            if (inGame) {
                // In game, a remembered local login is not reused; the chooser is shown without
                // the skip option instead.
                if ((loginSystem == null) || (loginSystem.getName().equals(LocalLoginSystem.name))) {
                    showMultiLoginDialog(false);
                } else {
                    login(loginSystem);
                }
            } else {
                // Outside the game, a missing preferred system leads either to local login, when
                // FORCE_SKIP_LOGIN is set, or to the chooser, with skip shown as
                // MULTILOGIN_SKIP_LOGIN says.
                if (loginSystem == null) {
                    if (forceSkipLogin) {
                        login(new LocalLoginSystem());
                    } else {
                        showMultiLoginDialog(multiLoginSkipLogin);
                    }
                } else {
                    login(loginSystem);
                }
            }
        }
    }

    /**
     * Logs out of the active login system, asking the user for confirmation first when more than
     * one system is registered.
     */
    public void doLogout() {
        logger.i("MySDK_Login","doLogout() - IN");
        // Dialog appears only if we have multiple (over 1) login system registered
        if(loginSystemList.size() > 1) {
            // invoke logout dialog
            showLogoutDialog();
        } else { // Use the single registered or the default login system
            // No confirmation dialog is shown and the preferred system is not read; the logout
            // goes to the only registered system or to a new DefaultLoginSystem.
            logout(loginSystemList.size() > 0 ? loginSystemList.get(0) : new DefaultLoginSystem());
        }
    }

    /**
     * getLoginData from the loggedInLoginSystem.
     *
     * @return LoginData
     */
    public LoginData getLoginData() {
        // loggedInLoginSystem is null before the first successful login and after any failure, and
        // there is then no login data.
        return loggedInLoginSystem == null ? null : loggedInLoginSystem.getLoginData();
    }

    /**
     * Returns the LoginInfo built by the most recent successful login or by the reset from a
     * status 0 or 1 logout.
     */
    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    /**
     * Reads the flag from shared preferences and falls back to the configured default when it is
     * unset.
     */
    public boolean isInGameLoginSupported() {
        return PrefProvider.INSTANCE.getPrefs().getBoolean(Config.IN_GAME_LOGIN_SUPPORTED.key(), (Boolean) Config.IN_GAME_LOGIN_SUPPORTED.defValue());
    }

    /**
     * Registers a LoginInfoChange callback
     * @param loginStateListener
     */
    public void registerLoginStateListener(final LoginStateListener loginStateListener ) {
        // The listener joins the local list and is also handed to each system registered so far; a
        // system registered later does not receive it.
        listeners.add(loginStateListener);
        // LoginSystem can also invoke listener in background
        for (LoginSystem logSys : loginSystemList) {
            logSys.registerBackgroundLoginStateChangeListener(loginStateListener);
        }
    }

    /**
     * registerLoginSystem
     *
     * @param logSys
     */
    public void registerLoginSystem(final LoginSystem logSys){
        // There is no duplicate check, so registering the same system twice lists it twice and
        // counts it twice in the size checks.
        loginSystemList.add(logSys);
    }

    /**
     * Registers a LoginSystem and stores its style resource to be used for its row
     * in the multi-login dialog.
     *
     * @param logSys        A LoginSystem.
     * @param multiLoginRowStyleRes A style resource ID for the row of this LoginSystem
     *                              in the multi-login dialog.
     */
    public void registerLoginSystem(@NonNull final LoginSystem logSys, @StyleRes final int multiLoginRowStyleRes){
        loginSystemList.add(logSys);
        // Keyed by the system instance, so the style is found again only for this exact object.
        multiLoginRowStyleResMap.put(logSys, multiLoginRowStyleRes);
    }

    /**
     * Un-registers a LoginInfoChange callback
     * @param loginStateListener
     */
    public void unregisterLoginStateListener(final LoginStateListener loginStateListener ) {
        // Removes the listener locally and from each system registered right now, mirroring
        // registerLoginStateListener.
        listeners.remove(loginStateListener);
        for (LoginSystem logSys : loginSystemList) {
            logSys.unregisterBackgroundLoginStateChangeListener(loginStateListener);
        }
    }
}
