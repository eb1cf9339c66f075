/*
 * Pairs a validation outcome with the text it was for, so a caller with several requests in flight
 * can match results.
 */
package com.talrator.mysdk.core.features.wordsapi;

public class WordValidationResult {

    public enum ResultCode {
        /**
         * The numeric codes 0, 1 and 2 are fixed per constant, independent of declaration order.
         */
        VALID(0),
        NOT_VALID(1),
        CHECK_FAILED(2);

        private final int code;

        ResultCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final ResultCode resultCode;
    private final String word;

    public WordValidationResult(ResultCode resultCode, String word) {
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
