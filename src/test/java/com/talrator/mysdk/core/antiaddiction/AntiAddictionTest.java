/*
 * Runs the anti-addiction flow against a backend started for each test, whose clock the tests pin
 * to Asia/Shanghai local times. Each test begins after SDK initialization has reported that a
 * real-name ID check is required. The tests then check IDs, initialize again and request game
 * starts. They assert ages, adult status, remaining playtime and balance, and the dialogs shown.
 * The await helper turns each callback API into a blocking call by polling a box until the
 * callback fills it.
 */
package com.talrator.mysdk.core.antiaddiction;

import static com.talrator.mysdk.api.antiaddiction.AntiAddictionEventListener.EventCode.GAME_START_ALLOWED;
import static com.talrator.mysdk.api.antiaddiction.AntiAddictionEventListener.EventCode.SDK_BUSY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.obnevex.TestSupport;
import com.talrator.backend.BackendStandIn;
import com.talrator.mysdk.api.AntiAddiction;
import com.talrator.mysdk.api.Features;
import com.talrator.mysdk.api.MySDK;
import com.talrator.mysdk.api.MySDK.MySDKInitResultCode;
import com.talrator.mysdk.api.antiaddiction.rid.RidCheckCallback;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.antiaddiction.rid.IdentityCardNumber;
import com.talrator.mysdk.core.antiaddiction.rid.RidCheckDialog;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.settings.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest {
    private static final String ADULT = "110105199003071239"; // born 1990-03-07
    private static final String MINOR = "110105201406011230"; // born 2014-06-01
    /**
     * Local time strings are converted through this zone and the backend clock is fixed in it, so
     * a string such as 20:00 means 20:00 on the server.
     */
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private BackendStandIn backend;
    private Activity game;

    @Before
    public void start() throws Exception {
        backend = TestSupport.startBackend();
        TestSupport.useBroker();
        // These preferences are committed before the main activity starts, so the SDK picks the
        // local login system and skips the update check when it starts.
        PrefProvider.INSTANCE.getPrefs().edit().putString(Config.PREFERRED_LOGIN_SYSTEM.key(), "local")
                .putBoolean(Config.CHECK_FOR_UPDATES.key(), false).commit();
        game = TestSupport.startMainActivity();
        // Every test starts with a player the new server has no ID for.
        assertEquals(MySDKInitResultCode.RID_CHECK_REQUIRED, init());
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Parses a zoneless ISO date-time, reads it as a ZONE wall-clock time, and freezes only the
     * backend clock at that instant. The epoch milliseconds are returned so a test can reuse them
     * as a payment timestamp.
     */
    private long at(String localTime) {
        long ms = LocalDateTime.parse(localTime).atZone(ZONE).toInstant().toEpochMilli();
        backend.setClock(Clock.fixed(java.time.Instant.ofEpochMilli(ms), ZONE));
        return ms;
    }

    @SuppressWarnings("unchecked")
    private static <T> T await(Consumer<Consumer<T>> call) {
        Object[] box = new Object[1];
        call.accept(v -> box[0] = v);
        TestSupport.waitFor(() -> box[0] != null);
        return (T) box[0];
    }

    private static MySDKInitResultCode init() {
        return await(c -> MySDK.initialize(c::accept));
    }

    /**
     * Both outcomes fold into one Object: an Integer age on success, or the text "error <code>" on
     * failure, so a single assertEquals covers either case.
     */
    private static Object checkRid(String name, String rid) {
        return await(c -> AntiAddiction.checkRid(name, rid, new RidCheckCallback() {
            @Override
            public void onSuccess(int age) {
                c.accept(age);
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                c.accept("error " + errCode);
            }
        }));
    }

    @Test
    public void newPlayerIdentifiesAsAdultAndMayStartOneRequestAtATime() {
        // The comment on the minor test makes the day before a Thursday, so this is a Friday
        // morning.
        at("2026-12-18T10:00");
        // A name of a single space counts as empty.
        assertEquals("error " + RidCheckCallback.ERROR_EMPTY_NAME, checkRid(" ", ADULT));
        // This number differs from ADULT only in its last character.
        assertEquals("error " + RidCheckCallback.ERROR_INVALID_RID, checkRid("Li Si", "110105199003071238"));
        // The result is 36: the clock year minus the 1990 birth year, since the March birthday has
        // already passed.
        assertEquals(36, checkRid("Li Si", ADULT));
        assertEquals(MySDKInitResultCode.SUCCESS, init());
        assertTrue(AntiAddiction.isAdult());

        List<Object> events = new ArrayList<>();
        // The second request goes out while the first is still pending. It is answered SDK_BUSY at
        // once, before the first gets GAME_START_ALLOWED.
        AntiAddiction.requestGameStart(events::add);
        AntiAddiction.requestGameStart(events::add);
        TestSupport.waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList(SDK_BUSY, GAME_START_ALLOWED), events);
        assertNull(AntiAddiction.getStorePromptDialogData());
        int shown = ShadowDialog.getShownDialogs().size();
        Features.GameEvents.onStoreEntered();
        // Idling the main looper runs any posted dialog, so an unchanged count shows that no store
        // prompt appeared for the adult.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void minorPlaysInTheWeekendHourForTheDaysMinutesWithinTheMonthlyBalance() {
        // Thursday evening is outside the minor's allowed hours, so initialization reports
        // DISALLOWED_TIME.
        at("2026-12-17T20:30"); // a Thursday
        assertEquals(12, checkRid("Xiao Ming", MINOR));
        assertEquals(MySDKInitResultCode.DISALLOWED_TIME, init());
        long start = at("2026-12-18T20:00");
        assertEquals(GAME_START_ALLOWED, await(c -> AntiAddiction.requestGameStart(c::accept)));
        // The value 3600 matches the seconds from 20:00 to 21:00, when the next initialization
        // reports TIME_OVER.
        assertEquals(3600, AntiAddiction.getRemainingPlaytime());

        String player = LoginManager.INSTANCE.getLoginInfo().getPlayerID();
        // Payments are keyed by the logged-in player's ID: 5000 at the session start and 3000 from
        // 31 days earlier. The balance of 15000 means only the recent payment counts, against a
        // limit shown as 200 yuan. 20000 minus 5000 gives 15000, which is printed as 150.00.
        backend.payments.put(player, Arrays.asList(new long[]{start, 5000}, new long[]{start - 31L * 86400000, 3000}));
        at("2026-12-18T21:00");
        assertEquals(MySDKInitResultCode.TIME_OVER, init());
        assertEquals(15000, AntiAddiction.getRemainingBalance());
        Features.GameEvents.onStoreEntered();
        TestSupport.waitFor(() -> TestSupport.latestDialog() instanceof AntiAddictionAlertDialog);
        String prompt = ((AntiAddictionAlertDialog) TestSupport.latestDialog()).msgTextView.getText().toString();
        assertTrue(prompt, prompt.contains("200 yuan") && prompt.contains("150.00"));
    }

    @Test
    public void ridDialogShowsFieldErrorsAndReportsTheParsedNumber() {
        at("2026-12-18T10:00");
        IdentityCardNumber[] reported = new IdentityCardNumber[1];
        // The callback keeps only the parsed number and ignores the name.
        RidCheckDialog dialog = new RidCheckDialog(game, (rid, name) -> reported[0] = rid);
        dialog.show();
        EditText number = dialog.findViewById(R.id.my_aa_rid_number);
        number.setText(ADULT);
        // The number is set but the name is empty, so confirming shows the name error and nothing
        // is reported.
        dialog.findViewById(R.id.my_aa_rid_confirm).performClick();
        TextView error = dialog.findViewById(R.id.my_aa_rid_error);
        assertEquals(game.getString(R.string.my_aa_rid_error_name), error.getText().toString());
        ((EditText) dialog.findViewById(R.id.my_aa_rid_name)).setText("Li Si");
        dialog.findViewById(R.id.my_aa_rid_confirm).performClick();
        // The second confirm reports the parsed number and closes the dialog. The manager's stored
        // age is then the same 36 computed in the first test.
        TestSupport.waitFor(() -> reported[0] != null);
        assertEquals(ADULT, reported[0].getNumber());
        assertFalse(dialog.isShowing());
        assertEquals(36, AntiAddictionManager.INSTANCE.getUserAge());
    }

    @Test
    public void dialogsCallBackOrCloseTheApp() {
        int[] calls = new int[1];
        // Each confirm click should run its callback once, so two dialogs give a count of two.
        AntiAddictionDialogs.showIdentificationCompletedDialog(12, () -> calls[0]++);
        TestSupport.waitFor(() -> TestSupport.latestDialog() instanceof AntiAddictionAlertDialog);
        AntiAddictionAlertDialog identified = (AntiAddictionAlertDialog) TestSupport.latestDialog();
        assertEquals(game.getString(R.string.my_aa_identified_minor_msg, 12), identified.msgTextView.getText().toString());
        identified.confirmBtn.performClick();
        AntiAddictionDialogs.showAuthRetryDialog(() -> calls[0]++);
        // The wait is for a dialog other than the first, so the click lands on the retry dialog
        // and not the old one.
        TestSupport.waitFor(() -> TestSupport.latestDialog() != identified);
        ((AntiAddictionAlertDialog) TestSupport.latestDialog()).confirmBtn.performClick();
        assertEquals(2, calls[0]);

        // Confirming time-over has no callback: it finishes the activity, and the shadow records
        // that the process was killed.
        AntiAddictionDialogs.showTimeOverDialog();
        TestSupport.waitFor(() -> TestSupport.latestDialog().isShowing());
        ((AntiAddictionAlertDialog) TestSupport.latestDialog()).confirmBtn.performClick();
        assertTrue(game.isFinishing() && ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
