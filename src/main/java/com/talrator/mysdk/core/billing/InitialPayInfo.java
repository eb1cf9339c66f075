package com.talrator.mysdk.core.billing;

import com.talrator.mysdk.api.billing.PayInfo;

/**
 * A purchase as the game starts it: the pay info, the request id that names this purchase's
 * requests, and the game's and TalraTor's player ids.
 */
public class InitialPayInfo extends PayInfo {
    private final String requestID;
    private final String playerID;
    private final String talraTorPlayerID;

    public InitialPayInfo(PayInfo payInfo, String requestID, String playerID, String talraTorPlayerID) {
        super(payInfo);
        this.requestID = requestID;
        this.playerID = playerID;
        this.talraTorPlayerID = talraTorPlayerID;
    }

    protected InitialPayInfo(InitialPayInfo payInfo) {
        this(payInfo, payInfo.requestID, payInfo.playerID, payInfo.talraTorPlayerID);
    }

    public String getRequestID() {
        return requestID;
    }

    public String getPlayerID() {
        return playerID;
    }

    public String getTalraTorPlayerID() {
        return talraTorPlayerID;
    }
}
