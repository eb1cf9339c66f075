package com.talrator.mysdk.core.net;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class BackendEventTest {
    @Test
    public void errorEventRendersAsJsonWithDetailKeptAsJsonString() throws Exception {
        JSONObject detail = new JSONObject().put("errors", "token issue {\"code\":9003}");
        String text = new BackendEvent<>("error", "r1", "error", new ErrorEventPayload(detail)).toString();

        JSONObject json = new JSONObject(text);
        assertEquals("r1", json.getString("request_id"));
        String detailText = json.getJSONObject("payload").getString("detail");
        assertEquals("token issue {\"code\":9003}", new JSONObject(detailText).getString("errors"));
    }
}
