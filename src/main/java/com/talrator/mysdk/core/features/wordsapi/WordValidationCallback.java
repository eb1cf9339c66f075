/*
 * Receives the single result of one WordValidatorImpl.validateWord call.
 */
package com.talrator.mysdk.core.features.wordsapi;

public interface WordValidationCallback {
    void onValidationResult(WordValidationResult result);
}
