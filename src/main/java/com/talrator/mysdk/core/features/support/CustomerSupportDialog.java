/*
 * Shows a one-button message dialog on the given activity with the text from
 * Features.CustomerSupport; OK only dismisses it.
 */
package com.talrator.mysdk.core.features.support;

import android.app.Activity;
import android.view.View;

import com.talrator.mysdk.api.Features;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.ui.dialog.CustomMsgDialog;

/**
 * Shows the customer support text, which names the app id.
 */
public class CustomerSupportDialog {

    /**
     * Builds and shows the dialog directly without switching threads, so callers must already be
     * on the activity's UI thread.
     */
    public void showCustomerSupportDialog(Activity activity) {
        final CustomMsgDialog dialog = new CustomMsgDialog(activity);
        dialog.titleTextView.setText(R.string.my_customer_support_title);
        dialog.msgTextView.setText(Features.CustomerSupport.getCustomerSupportText());
        dialog.confirmBtn.setText(R.string.my_common_btn_ok);
        dialog.confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
