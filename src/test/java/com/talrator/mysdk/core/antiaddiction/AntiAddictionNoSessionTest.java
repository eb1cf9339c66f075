/*
 * With no session set up, a request to start the game must still answer, with GENERAL_ERROR. The
 * listener may fire later, so the test polls until a code arrives.
 */
package com.talrator.mysdk.core.antiaddiction;

import static org.junit.Assert.assertEquals;

import com.obnevex.TestSupport;
import com.talrator.mysdk.api.AntiAddiction;
import com.talrator.mysdk.api.antiaddiction.AntiAddictionEventListener.EventCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionNoSessionTest {
    @Test
    public void withoutASessionTheAnswerIsGeneralError() {
        // A one-element array lets the lambda store the code, since a lambda can only capture
        // effectively final locals.
        EventCode[] event = new EventCode[1];
        AntiAddiction.requestGameStart(code -> event[0] = code);
        TestSupport.waitFor(() -> event[0] != null);
        assertEquals(EventCode.GENERAL_ERROR, event[0]);
    }
}
