package com.talrator.mysdk.api;

import com.talrator.mysdk.api.antiaddiction.AntiAddictionEventListener;
import com.talrator.mysdk.api.antiaddiction.StorePromptDialogData;
import com.talrator.mysdk.api.antiaddiction.rid.RidCheckCallback;
import com.talrator.mysdk.core.antiaddiction.AntiAddictionManager;

/**
 * For getting info about users and checking legality of their rids
 */
public class AntiAddiction {

    /*
     info methods
     */

    public static int getRemainingBalance() {
        // The unit is fens, as the manager method's name states; callers converting to yuan divide
        // by 100.
        return AntiAddictionManager.INSTANCE.getRemainingBalanceInFens();
    }

    public static long getRemainingPlaytime() {
        return AntiAddictionManager.INSTANCE.getRemainingPlayTime();
    }

    public static boolean isAdult() {
        return AntiAddictionManager.INSTANCE.isAdult();
    }

    public static StorePromptDialogData getStorePromptDialogData() {
        return AntiAddictionManager.INSTANCE.getStorePromptDialogData();
    }


    /*
     Event requesting methods
     */

    // Requests a game start from the anti-addiction manager; the result is reported to the listener
    public static void requestGameStart(AntiAddictionEventListener listener) {
        AntiAddictionManager.INSTANCE.requestGameStart(listener);
    }

    /**
     * Method for checking RID legality.
     */
    public static void checkRid(String userName, String rid, RidCheckCallback callback) {
        // The outcome is delivered through the callback, not returned, so this method gives no
        // result itself.
        AntiAddictionManager.INSTANCE.checkRid(userName, rid, callback);
    }
}
