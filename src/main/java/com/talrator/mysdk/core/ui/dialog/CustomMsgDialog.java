package com.talrator.mysdk.core.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talrator.mysdk.core.R;

/**
 * A dialog with a title, a message and one confirm button. The views are set in the constructor,
 * so callers may use them right after show().
 */
public class CustomMsgDialog extends Dialog {
    public final TextView titleTextView;
    public final TextView msgTextView;
    public final Button confirmBtn;

    public CustomMsgDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_custom_msg_dialog);
        titleTextView = findViewById(R.id.my_dialog_title);
        msgTextView = findViewById(R.id.my_dialog_msg);
        confirmBtn = findViewById(R.id.my_dialog_confirm);
    }
}
