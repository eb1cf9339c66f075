/*
 * Collects a name and an ID card number in a dialog and sends them to
 * AntiAddictionManager.checkRid on each confirm click. On success the dialog dismisses itself and
 * passes the parsed number and the trimmed name to the caller's ResultCallback. On failure it
 * stays open and shows the error message, so the player can edit the fields and confirm again.
 */
package com.talrator.mysdk.core.antiaddiction.rid;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.talrator.mysdk.api.antiaddiction.rid.RidCheckCallback;
import com.talrator.mysdk.core.R;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;

/**
 * Asks for the player's name and ID card number and has them checked. It closes only on success.
 */
public class RidCheckDialog extends Dialog {

    public interface ResultCallback {
        void onResult(IdentityCardNumber rid, String name);
    }

    public RidCheckDialog(Activity activity, final ResultCallback callback) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.my_aa_rid_check);
        // Back and outside touches cannot close the dialog, so the only way out is a successful
        // check.
        setCancelable(false);
        final EditText nameEdit = findViewById(R.id.my_aa_rid_name);
        final EditText ridEdit = findViewById(R.id.my_aa_rid_number);
        final TextView errorText = findViewById(R.id.my_aa_rid_error);
        findViewById(R.id.my_aa_rid_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = nameEdit.getText().toString().trim();
                // The number is passed untrimmed; IdentityCardNumber.parse trims and upper-cases
                // it itself.
                final String rid = ridEdit.getText().toString();
                // Clears the previous failure's message before the new check starts.
                errorText.setText("");
                AntiAddictionManager.INSTANCE.checkRid(name, rid, new RidCheckCallback() {
                    @Override
                    public void onSuccess(int age) {
                        dismiss();
                        callback.onResult(IdentityCardNumber.parse(rid), name);
                    }

                    @Override
                    public void onFailure(int errCode, String errMsg) {
                        errorText.setText(errMsg);
                    }
                });
            }
        });
    }
}
