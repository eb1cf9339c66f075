package com.reyun.tracking.oaid;

import com.reyun.tracking.util.Logger;

// Reports an unknown OAID if no result arrived before the timeout fired.
class OaidTimeoutTask implements Runnable {
    final OaidCallback callback;
    final OaidHelper owner;

    OaidTimeoutTask(OaidHelper oaidHelper, OaidCallback oaidCallback) {
        this.owner = oaidHelper;
        this.callback = oaidCallback;
    }

    @Override
    public void run() {

        // Does nothing once a result was delivered, so a late timeout never reports "unknown" over
        // it.
        if(owner.resultDelivered) {
            return;
        }
        Logger.d("TrackingIO","oaid error:get timeOut" );
        owner.deliverResult(callback, "unknown", false);
    }
}
