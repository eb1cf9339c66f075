/*
 * Runs App.showDefaultExitDialog and App.exit through their dialogs, recording ExitCallback calls
 * in order in a string. The positive button of the default exit dialog gives exit. With
 * cross-promo on exit enabled, a link set, and an app able to view it, App.exit first shows a
 * different option dialog. A negative click there leads to the default exit dialog, whose negative
 * button cancels.
 */
package com.talrator.mysdk.core.app;

import static com.obnevex.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;

import com.talrator.mysdk.api.App;
import com.talrator.mysdk.api.app.ExitCallback;
import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.ui.dialog.CustomOptionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    private final StringBuilder calls = new StringBuilder();
    private final ExitCallback cb = new ExitCallback() {
        @Override public void onExit() { calls.append("exit;"); }
        @Override public void onCancel() { calls.append("cancel;"); }
    };

    /**
     * Idles the looper before clicking so the posted dialog is showing. It idles again afterwards
     * so callbacks and any follow-up dialog run before the clicked dialog is returned.
     */
    private CustomOptionDialog click(boolean positive) {
        shadowOf(Looper.getMainLooper()).idle();
        CustomOptionDialog d = (CustomOptionDialog) latestDialog();
        assertTrue(d.isShowing());
        (positive ? d.positiveButton : d.negativeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    @Test
    public void exitDialogButtonsReachCallbackWithAndWithoutCrossPromo() {
        startMainActivity();
        App.showDefaultExitDialog(cb);
        assertTrue(click(true) instanceof DefaultExitDialog);
        String link = "https://example.com/games";
        PrefProvider.INSTANCE.getPrefs().edit().putBoolean(Config.SHOW_CROSSPROMO_ON_EXIT.key(), true)
                .putString(Config.CROSSPROMO_LINK.key(), link).commit();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "Browser";
        // Without an activity resolving VIEW for the link, cross-promo has no app to open it;
        // FeaturesTest gets NO_APP in that case.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), browser);
        App.exit(cb);
        // The first negative click, on the cross-promo dialog, calls no callback; only the next
        // one cancels, so a single "cancel;" is recorded.
        assertFalse(click(false) instanceof DefaultExitDialog);
        assertTrue(click(false) instanceof DefaultExitDialog);
        assertEquals("exit;cancel;", calls.toString());
    }
}
