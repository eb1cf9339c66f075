/* Stand-in for the MSA device identifier SDK (com.bun.miitmdid), which is not served: the listener of InitSdk. */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
