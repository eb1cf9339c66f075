/*
 * Registers an MsaOaidSystem2 for this context with the shared OaidManager, then loads the
 * msaoaidsec native library. It declares no dependencies and returns itself as the created
 * component.
 */
package com.talrator.plugins.msa;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.analytics.oaid.OaidManager;
import com.talrator.mysdk.core.plugin.Initializer;

import java.util.Collections;
import java.util.List;

public class MsaOaidInit2 implements Initializer<MsaOaidInit2> {
    @Override
    @NonNull
    public MsaOaidInit2 create(@NonNull Context context) {

        OaidManager.INSTANCE.registerOaidSystem(new MsaOaidSystem2(context));
        System.loadLibrary("msaoaidsec");

        return this;
    }

    @Override
    @NonNull
    public List<Class<? extends Initializer<?>>> dependencies() {
        return Collections.emptyList();
    }
}
