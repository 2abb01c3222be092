/*
 * Compares the PIN just typed with the expected one carried in USERACTION and returns the next
 * step as a TreeMap: a match yields a single key, while a mismatch or a missing expected PIN
 * yields a TMSG error. The static maskPins hides PIN values before logging and is shared with
 * Terminate and VerifyUser.
 */
package com.velsalin.HmiUssd;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class CheckPIN extends UssdActionClassInterface {

    static Logger log = new CheckPIN().doLog();

    private Logger doLog() {
        return getLogger("HMI");
    }

    public TreeMap<String, String> processIntermediateAction(String json) {
        log.info("Json received: " + maskPins(json));
        TreeMap<String, String> result = new TreeMap<>();
        try {
            Gson gson = new Gson();
            Map<String, String> params = gson.fromJson(json, Map.class);
            String pinEntered = params.containsKey("PROJECTEDINPUT") ? params.get("PROJECTEDINPUT") : "";
            // The expected PIN is the second |-separated field, so "PIN|1234" gives "1234"; a
            // value without a bar throws, and the catch returns an empty result.
            String pinReceived = params.containsKey("USERACTION") ? params.get("USERACTION").split("\\|")[1] : "";
            
            if(!pinReceived.isEmpty()){
                if(pinEntered.equals(pinReceived)){
                    log.info("PIN matches.");
                    result.put("_FIDJ_4", "");
                }else{               
                    log.info("PIN mismatch.");
                    result.put("TMSG", "Sorry. You have entered a wrong PIN. ~Please retry later.");
                    result.put("", "");
                }
            }else{
                result.put("TMSG", "Failed to verify your PIN. Please try again later.");
                result.put("", "");
            }
        } catch (Exception e) {
            log.error(e, e);
        }
        return result;
    }

    /*PIN VALUES IN SESSION JSON OR A REPLY, MASKED FOR THE LOG*/
    static String maskPins(String json) {
        // Replaces the string value of any key ending in PIN or PIN1, or of PROJECTEDINPUT, with
        // ****, ignoring case: {"NEWPIN":"1234"} becomes {"NEWPIN":"****"}. It then masks "PIN|"
        // followed by digits, and only quoted values match the first pattern.
        return json.replaceAll("(?i)(\"(\\w*PIN1?|PROJECTEDINPUT)\"\\s*:\\s*\")[^\"]*", "$1****").replaceAll("PIN\\|\\d+", "PIN|****");
    }
}
