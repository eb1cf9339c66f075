/*
 * Builds one value from a Context and names the initializers that this one depends on.
 */
package com.talrator.mysdk.core.plugin;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.List;

public interface Initializer<T> {
    @NonNull
    T create(@NonNull Context context);

    @NonNull
    List<Class<? extends Initializer<?>>> dependencies();
}
