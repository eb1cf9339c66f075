/*
 * Implements PromoCodeDialog with a plain Android Dialog built from the promo code layout. The
 * code typed in the field goes to the PromoCodeHandler given at construction. The handler's result
 * may arrive on any thread, so it is moved back to the UI thread before the dialog closes and the
 * caller's callback runs.
 */
package com.talrator.mysdk.core.features.promocode;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.talrator.mysdk.api.features.promocode.PromoCodeCheckCallback;
import com.talrator.mysdk.api.features.promocode.PromoCodeDialog;
import com.talrator.mysdk.api.features.promocode.PromoCodeHandler;
import com.talrator.mysdk.api.features.promocode.ResultCode;
import com.talrator.mysdk.core.R;

/**
 * A code field with OK and cancel. OK checks the code with the handler, then closes and reports the
 * result; cancel (or back) reports CANCELLED. Results reach the callback on the activity's UI thread.
 */
public class DefaultPromoCodeDialog implements PromoCodeDialog {

    /**
     * Does the actual check; this class only collects the code and relays the result.
     */
    private final PromoCodeHandler promoCodeHandler;

    public DefaultPromoCodeDialog(PromoCodeHandler promoCodeHandler) {
        this.promoCodeHandler = promoCodeHandler;
    }

    @Override
    public void show(final Activity activity, final PromoCodeCheckCallback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(activity);
                // Dropping the title bar must happen before setContentView, or Android throws.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.my_features_promocode);
                // All three view IDs must exist in the layout; otherwise findViewById returns null
                // and setting the listeners below throws.
                final EditText codeField = dialog.findViewById(R.id.my_features_promocode_code);
                final View okButton = dialog.findViewById(R.id.my_features_promocode_ok);
                final View cancelButton = dialog.findViewById(R.id.my_features_promocode_cancel);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the check runs, the dialog cannot be cancelled, so one result is reported.
                        okButton.setEnabled(false);
                        cancelButton.setEnabled(false);
                        dialog.setCancelable(false);
                        // The raw text is passed untrimmed; rejecting blank or malformed codes is
                        // left to the handler.
                        promoCodeHandler.checkPromoCode(codeField.getText().toString(), new PromoCodeCheckCallback() {
                            @Override
                            public void onResult(final String code, final ResultCode resultCode) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // dismiss() rather than cancel(), so the cancel listener
                                        // does not add a CANCELLED result after the real one.
                                        dialog.dismiss();
                                        callback.onResult(code, resultCode);
                                    }
                                });
                            }
                        });
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Fires for the cancel button's cancel() and for any other cancel while
                        // the dialog is still cancelable, such as the back key.
                        callback.onResult(codeField.getText().toString(), ResultCode.CANCELLED);
                    }
                });
                dialog.show();
            }
        });
    }
}
