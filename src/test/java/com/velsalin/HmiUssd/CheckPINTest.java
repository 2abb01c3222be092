/*
 * Tests that CheckPIN lets the session go on only when PROJECTEDINPUT equals the PIN carried after
 * "PIN|" in USERACTION, and that it gives a refusal or failure message otherwise.
 */
package com.velsalin.HmiUssd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.TreeMap;

import org.junit.Test;

public class CheckPINTest {

    private TreeMap<String, String> check(String json) {
        return new CheckPIN().processIntermediateAction(json);
    }

    @Test
    public void matchingPinGoesOnAndWrongPinIsRefused() {
        // TreeMap toString "{_FIDJ_4=}" means exactly one entry, key _FIDJ_4 with an empty value,
        // and no TMSG.
        assertEquals("{_FIDJ_4=}", check("{\"PROJECTEDINPUT\":\"1234\",\"USERACTION\":\"PIN|1234\"}").toString());
        TreeMap<String, String> wrong = check("{\"PROJECTEDINPUT\":\"9999\",\"USERACTION\":\"PIN|1234\"}");
        assertEquals("Sorry. You have entered a wrong PIN. ~Please retry later.", wrong.get("TMSG"));
        assertFalse(wrong.containsKey("_FIDJ_4"));
    }

    @Test
    public void noPinReceivedFailsToVerify() {
        assertEquals("Failed to verify your PIN. Please try again later.",
                check("{\"PROJECTEDINPUT\":\"1234\"}").get("TMSG"));
    }
}
