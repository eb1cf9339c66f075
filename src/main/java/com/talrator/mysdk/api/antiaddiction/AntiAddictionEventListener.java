/*
 * AntiAddictionManager maps the server's result string onto EventCode by name. It uses
 * GENERAL_ERROR for unknown strings and SDK_BUSY while another request runs.
 */
package com.talrator.mysdk.api.antiaddiction;

/**
 * Receives the answer to AntiAddiction.requestGameStart.
 */
public interface AntiAddictionEventListener {

    enum EventCode {
        GAME_START_ALLOWED,
        RID_CHECK_REQUIRED,
        TIME_OVER,
        DISALLOWED_TIME,
        GENERAL_ERROR,
        SDK_BUSY
    }

    void onAntiAddictionEvent(EventCode eventCode);
}
