/*
 * Result callback with one method for success and one for failure.
 */
package com.talrator.mysdk.core.util;

public interface Callback<R, E> {
    void onResponse(R response);

    void onFailure(E error);
}
