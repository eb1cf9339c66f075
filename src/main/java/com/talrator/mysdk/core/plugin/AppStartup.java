/*
 * Prepares the preference and resource providers, then copies each manifest meta-data value whose
 * key matches a Config key into shared preferences. On first run it also creates an installation
 * ID. It then creates the initializer classes listed in the meta-data by reflection through their
 * no-argument constructors. Dependencies run first, depth-first, and each class is created at most
 * once per init() call.
 */
package com.talrator.mysdk.core.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.talrator.mysdk.core.data.sharedpreferences.PrefProvider;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.settings.Config;
import com.talrator.mysdk.core.util.MetaDataReader;
import com.talrator.mysdk.core.util.ResourceProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sets up the SDK settings from the manifest meta-data and runs every initializer named by a
 * meta-data entry whose value is STARTUP_VALUE, each once and after its dependencies.
 */
public enum AppStartup {
    INSTANCE;

    private static final String STARTUP_VALUE = "com.talrator.mysdk.startup";
    private static final Logger logger = Logger.getLogger(AppStartup.class);

    public void init(Context context) {
        PrefProvider.INSTANCE.init(context);
        ResourceProvider.INSTANCE.init(context);
        Bundle metaData = MetaDataReader.getMetaData(context);

        SharedPreferences.Editor editor = PrefProvider.INSTANCE.getPrefs().edit();
        for (Config config : Config.values()) {
            Object value = metaData.get(config.key());
            if (value == null) {
                continue;
            }
            // The type of the Config default decides the stored type. A Boolean default stores
            // parseBoolean of the text, so anything other than true in any case becomes false.
            // Every other key is stored as a string; for example, an integer meta-data value 42
            // becomes "42".
            if (config.defValue() instanceof Boolean) {
                editor.putBoolean(config.key(), Boolean.parseBoolean(value.toString()));
            } else {
                editor.putString(config.key(), value.toString());
            }
        }
        // Checks the committed preferences rather than this editor. When no ID is stored yet, the
        // random ID is put last and so replaces any meta-data value queued above.
        if (PrefProvider.INSTANCE.getPrefs().getString(Config.INSTALLATION_ID.key(), null) == null) {
            editor.putString(Config.INSTALLATION_ID.key(), UUID.randomUUID().toString());
        }
        // apply() writes to disk asynchronously, but later reads through the same
        // SharedPreferences already see the new values.
        editor.apply();

        // Shared across the whole loop, so an initializer that is both listed and named as a
        // dependency runs only once.
        Map<Class<?>, Object> created = new HashMap<>();
        for (String key : metaData.keySet()) {
            if (!STARTUP_VALUE.equals(String.valueOf(metaData.get(key)))) {
                continue;
            }
            try {
                run(context, Class.forName(key), created);
            } catch (ClassNotFoundException e) {
                logger.e("MySDK_Common", "initializer not found: " + key);
            }
        }
    }

    private Object run(Context context, Class<?> initializerClass, Map<Class<?>, Object> created) {
        // A class enters the map only after create() returns, so a class that has already run
        // returns its stored component without building a new instance.
        if (created.containsKey(initializerClass)) {
            return created.get(initializerClass);
        }
        try {
            Initializer<?> initializer = (Initializer<?>) initializerClass.getDeclaredConstructor().newInstance();
            for (Class<? extends Initializer<?>> dependency : initializer.dependencies()) {
                run(context, dependency, created);
            }
            logger.i("MySDK_Common", "running " + initializerClass.getName());
            Object component = initializer.create(context);
            created.put(initializerClass, component);
            return component;
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a missing no-argument constructor, leave init() as an
            // IllegalStateException, whereas a class that cannot be found is only logged.
            throw new IllegalStateException("Cannot create initializer " + initializerClass.getName(), e);
        }
    }
}
