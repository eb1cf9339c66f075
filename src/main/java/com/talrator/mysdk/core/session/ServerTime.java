package com.talrator.mysdk.core.session;

/**
 * The server's clock: the device clock plus the offset taken at session init.
 */
public final class ServerTime {
    private static volatile long offsetMs;

    private ServerTime() {
    }

    /** Epoch milliseconds. */
    public static long getUTC() {
        return System.currentTimeMillis() + offsetMs;
    }

    static void setServerTime(long serverTimeMs) {
        offsetMs = serverTimeMs - System.currentTimeMillis();
    }
}
