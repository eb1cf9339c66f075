/*
 * Registers an AuroraLoginSystem with LoginManager, together with a style resource for its login
 * row. Its declared dependency on AuroraInit puts SDK setup ahead of this registration.
 */
package com.talrator.plugins.aurora.login;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.plugins.aurora.AuroraInit;

import java.util.ArrayList;
import java.util.List;

public class AuroraLoginInit implements Initializer<AuroraLoginInit> {
    private static final Logger logger = Logger.getLogger(AuroraLoginInit.class);

    @NonNull
    @Override
    public AuroraLoginInit create(@NonNull Context context) {
        logger.i("MySDK_Login", "AuroraLoginSystem create() - IN");
        // The login system keeps this Context for its shared preferences and SDK calls.
        LoginManager.INSTANCE.registerLoginSystem(new AuroraLoginSystem(context), R.style.MyAuroraLoginRowTheme);
        return this;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        final List<Class<? extends Initializer<?>>> deps = new ArrayList<>();
        deps.add(AuroraInit.class);
        return deps;
    }
}
