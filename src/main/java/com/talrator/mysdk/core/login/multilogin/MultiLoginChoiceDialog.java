package com.talrator.mysdk.core.login.multilogin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.login.LoginSystem;
import com.talrator.mysdk.core.util.Callback;

import java.util.List;
import java.util.Map;

/**
 * One row per login system, in list order, themed with its row style when it has one, and a
 * skip button when asked. Row i answers onResponse(i), skip onResponse(-1), cancel onFailure(null).
 */
public class MultiLoginChoiceDialog extends Dialog {

    public MultiLoginChoiceDialog(Activity activity, List<LoginSystem> loginSystems, Map<LoginSystem, Integer> rowStyleResMap,
                                  boolean showSkipLogin, final Callback<Integer, Void> callback) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_login_choice_dialog);
        LinearLayout rows = findViewById(R.id.my_login_rows);
        for (int i = 0; i < loginSystems.size(); i++) {
            LoginSystem loginSystem = loginSystems.get(i);
            Integer style = rowStyleResMap.get(loginSystem);
            // Without a default button style, the row takes its background and text colour from
            // the row theme.
            Button row = style == null ? new Button(activity) : new Button(new ContextThemeWrapper(activity, style), null, 0);
            int label = activity.getResources().getIdentifier("my_login_system_" + loginSystem.getName(), "string", activity.getPackageName());
            row.setText(label == 0 ? loginSystem.getName() : activity.getString(label));
            row.setOnClickListener(choice(callback, i));
            rows.addView(row);
        }
        Button skip = findViewById(R.id.my_login_skip);
        skip.setVisibility(showSkipLogin ? View.VISIBLE : View.GONE);
        skip.setOnClickListener(choice(callback, -1));
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.onFailure(null);
            }
        });
    }

    private View.OnClickListener choice(final Callback<Integer, Void> callback, final int pos) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                callback.onResponse(pos);
            }
        };
    }
}
