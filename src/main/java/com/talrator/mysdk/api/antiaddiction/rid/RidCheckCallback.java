/*
 * AntiAddictionManager.checkRid reports one outcome through this callback: the age on success, or
 * one of these codes with a localized message.
 */
package com.talrator.mysdk.api.antiaddiction.rid;

/**
 * Result of AntiAddiction.checkRid.
 */
public interface RidCheckCallback {

    int ERROR_EMPTY_NAME = 1;
    int ERROR_INVALID_RID = 2;
    int ERROR_SDK_BUSY = 3;
    int ERROR_GENERAL = 4;

    void onSuccess(int age);

    void onFailure(int errCode, String errMsg);
}
