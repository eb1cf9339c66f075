package com.talrator.mysdk.api.app;

/**
 * The player's answer to the exit dialog.
 */
public interface ExitCallback {
    void onExit();

    void onCancel();
}
