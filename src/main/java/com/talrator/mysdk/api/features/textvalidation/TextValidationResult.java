/*
 * Pairs the validated text with one of three outcome codes. Both fields are fixed at construction,
 * and the constructor checks neither, so either may be null.
 */
package com.talrator.mysdk.api.features.textvalidation;

public class TextValidationResult {

    public enum ResultCode {
        VALID,
        INVALID,
        CHECK_FAILED
    }

    private final ResultCode resultCode;
    private final String word;

    public TextValidationResult(ResultCode resultCode, String word) {
        this.resultCode = resultCode;
        this.word = word;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * The text that was validated.
     */
    public String getWord() {
        return word;
    }
}
