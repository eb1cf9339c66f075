/* Stand-in for the MSA device identifier SDK (com.bun.miitmdid), which is not served: the ids InitSdk found. */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
