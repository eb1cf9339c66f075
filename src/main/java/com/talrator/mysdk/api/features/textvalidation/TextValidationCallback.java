/*
 * Receives the outcome of a text validation as a TextValidationResult.
 */
package com.talrator.mysdk.api.features.textvalidation;

public interface TextValidationCallback {
    void onTextValidation(TextValidationResult result);
}
