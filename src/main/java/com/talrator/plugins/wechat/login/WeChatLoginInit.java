/*
 * Registers the WeChat login system with LoginManager during startup, paired with its row style
 * theme. Listing WeChatInit in dependencies() makes that initializer run before this one.
 */
package com.talrator.plugins.wechat.login;

import android.content.Context;

import androidx.annotation.NonNull;

import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.login.LoginManager;
import com.talrator.mysdk.core.plugin.Initializer;
import com.talrator.plugins.wechat.WeChatInit;

import java.util.ArrayList;
import java.util.List;

public class WeChatLoginInit implements Initializer<WeChatLoginInit> {
    private static final Logger logger = Logger.getLogger(WeChatLoginInit.class);

    @NonNull
    @Override
    public WeChatLoginInit create(@NonNull Context context) {
        logger.i("MySDK_Login", "WeChatLoginSystem create() - IN");

        // WeChatLoginSystem.create also subscribes the new system to the event bus before it is
        // registered here.
        LoginManager.INSTANCE.registerLoginSystem(
                WeChatLoginSystem.create(context),
                R.style.MyWeChatLoginRowTheme);
        return this;
    }

    @NonNull
    @Override
    public List<Class<? extends Initializer<?>>> dependencies() {
        List<Class<? extends Initializer<?>>> list = new ArrayList<>();
        list.add(WeChatInit.class);
        return list;
    }
}
