package com.talrator.mysdk.core.features;

import static com.obnevex.TestSupport.*;
import static org.junit.Assert.*;

import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.Features;
import com.talrator.mysdk.api.features.promocode.*;
import com.talrator.mysdk.api.features.textvalidation.*;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.session.SessionInitManager;
import com.talrator.mysdk.core.settings.Config;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

/** Promo codes and text validation through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerFeaturesTest {
    /**
     * Results in arrival order from both the promo and text callbacks; check clears it before each
     * request, so old results never leak into the next answer.
     */
    private final List<Object> got = new ArrayList<>();
    private final PromoCodeCheckCallback cb = new PromoCodeCheckCallback() {
        @Override public void onResult(String code, ResultCode r) { got.add(r); }
    };
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        useBroker();
        backend = startBackend();
        SessionInitManager.INSTANCE.initializeSession(startMainActivity());
        // commit writes synchronously, so these settings are stored before doLogin below reads
        // them.
        PrefProvider.INSTANCE.getPrefs().edit().putString(Config.PREFERRED_LOGIN_SYSTEM.key(), "local")
                .putBoolean(Config.FORCE_MULTILOGIN.key(), true).commit();
        LoginManager.INSTANCE.doLogin(false);
        // Session init and login both finish asynchronously, so the wait needs both ids before any
        // feature call is made.
        waitFor(() -> SessionInitManager.INSTANCE.getSessionId() != null
                && LoginManager.INSTANCE.getLoginInfo().getPlayerID() != null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Sends one promo check, blocks until the callback fires, and returns the first result; any
     * later result for the same call is ignored.
     */
    private Object check(String code) {
        got.clear();
        Features.PromoCode.getPromoCodeHandler().checkPromoCode(code, cb);
        waitFor(() -> !got.isEmpty());
        return got.get(0);
    }

    @Test
    public void promoCodesAreCheckedByTheServer() {
        // The order matters: after WELCOME is marked used, the same code answers ALREADY_USED, so
        // VALID must be checked first.
        assertEquals(ResultCode.VALID, check("WELCOME"));
        Features.PromoCode.setPromoCodeUsed("WELCOME");
        assertEquals(ResultCode.ALREADY_USED, check("WELCOME"));
        assertEquals(ResultCode.INVALID, check("NOSUCHCODE"));
        assertEquals(ResultCode.PROMO_OVER, check("SUMMER2020"));
    }

    @Test
    public void textsWithBannedWordsAreInvalid() {
        TextValidationCallback tcb = new TextValidationCallback() {
            @Override public void onTextValidation(TextValidationResult r) { got.add(r.getResultCode()); }
        };
        Features.TextValidation.validateText("Hello friend", tcb);
        // Waiting after each request keeps the results in send order, so the final list comparison
        // is deterministic.
        waitFor(() -> got.size() == 1);
        Features.TextValidation.validateText("You Idiot", tcb);
        waitFor(() -> got.size() == 2);
        assertEquals(List.of(TextValidationResult.ResultCode.VALID, TextValidationResult.ResultCode.INVALID), got);
    }
}
