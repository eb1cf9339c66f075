/*
 * Sends the text in a JSON body through ServerQuery and turns the reply into a
 * WordValidationResult that carries the same text. Each request ends in exactly one callback call,
 * from either onResponse or onFailure.
 */
package com.talrator.mysdk.core.features.wordsapi;

import com.talrator.mysdk.api.util.ErrorResponse;
import com.talrator.mysdk.core.features.ServerQuery;
import com.talrator.mysdk.core.log.Logger;
import com.talrator.mysdk.core.util.Callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server (words/v1/validate) whether a text holds a banned word. Without a session, or
 * when the query fails, the result is CHECK_FAILED. The callback may run on the MQTT thread.
 */
public class WordValidatorImpl {

    private static final Logger logger = Logger.getLogger(WordValidatorImpl.class);

    public void validateWord(final String text, final WordValidationCallback callback) {
        JSONObject body = new JSONObject();
        try {
            // If put fails, the empty body is still sent.
            body.put("text", text);
        } catch (JSONException e) {
            logger.e("MySDK_Words", e.toString());
        }
        ServerQuery.send("words/v1/validate", body, new Callback<JSONObject, ErrorResponse>() {
            @Override
            public void onResponse(JSONObject payload) {
                WordValidationResult.ResultCode code = WordValidationResult.ResultCode.CHECK_FAILED;
                // The "valid" key decides the result. {"valid":true} gives VALID, {"valid":false}
                // or a value optBoolean cannot read as true gives NOT_VALID, and a reply without
                // the key gives CHECK_FAILED.
                if (payload.has("valid")) {
                    code = payload.optBoolean("valid") ? WordValidationResult.ResultCode.VALID
                            : WordValidationResult.ResultCode.NOT_VALID;
                }
                // The original text, not anything from the reply, goes into the result.
                callback.onValidationResult(new WordValidationResult(code, text));
            }

            @Override
            public void onFailure(ErrorResponse error) {
                logger.e("MySDK_Words", "Validation failed: " + error);
                callback.onValidationResult(new WordValidationResult(WordValidationResult.ResultCode.CHECK_FAILED, text));
            }
        });
    }
}
