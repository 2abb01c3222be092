/*
 * Checks whether the caller is a known customer and sets up the first menu. It sends a check
 * customer query for the trimmed mobile number, then reads response, fullname and pin from the
 * reply. A known customer with a PIN is asked to enter it, and the expected PIN rides in a result
 * key. A known customer without a PIN is offered Set PIN or Help, and anyone else is offered
 * Register or Help.
 */
package com.velsalin.HmiUssd;

import com.velsalin.new_ussd.commons.APICall;
import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class VerifyUser extends UssdActionClassInterface {

    static Logger log = new VerifyUser().doLog();

    private Logger doLog() {
        return getLogger("HMI");
    }

    public TreeMap<String, String> processIntermediateAction(String json) {
        log.info("Json received: " + json);
        TreeMap<String, String> result = new TreeMap<>();
        // This text stays in msg, and so becomes TMSG, when the reply is empty, has no response
        // value, or an exception occurs before the branches below replace it.
        String msg = "Failed to verify your identitfy";
        String redirectMsg = "";
        boolean displayMsg = false;
        boolean redirect = false;
        try {
            Gson gson = new Gson();
            Map<String, String> params = gson.fromJson(json, Map.class);
            String mobile = params.get("MSISDN").split(Pattern.quote("***"))[0];
            String reference = params.containsKey("REFERENCE") ? params.get("REFERENCE") : "";            
            mobile = mobile.substring(3);
            log.info("Prepared mobile:: " +mobile);
            
            /*HITTING THE API*/
            String[] response = APICall.callLiveVasgate("", "HMI", "", "check%20customer%23" + mobile, reference);
            // The reply is passed through maskPins because it can carry the customer's pin field.
            log.info("HMI Request:: " + response[0] + "\nHMI Response:: " + CheckPIN.maskPins(response[1]));            

            if(!response[1].isEmpty()){
                Map<String, String> map = new Gson().fromJson(response[1], Map.class);
                String resp = map.containsKey("response") ? map.get("response") : "";

                if(!resp.isEmpty()){
                    if(resp.toLowerCase().equals("yes")){
                        String name = map.containsKey("fullname") ? map.get("fullname") : "";
                        String pin = map.containsKey("pin") ? map.get("pin") : "";
                        msg = "Welcome " + name + "!~";
                        displayMsg = true;
                        if(!pin.isEmpty()){
                            msg = msg + "~Enter PIN:~~"; 
                            // The expected PIN travels in the key itself with an empty label, in
                            // the PIN|value shape whose second field CheckPIN reads from
                            // USERACTION.
                            result.put("PIN" +"|"+pin, "");
                            log.info("I expect user to enter PIN");
                        }else{
                            msg = msg + "You are required to set your 4-digit PIN:~";
                            result.put("A|CHANGE PIN|_FIDJ_20", "Set PIN");
                            result.put("B|HELP|_FIDJ_30", "Help");
                            log.info("I expect user to enter PIN");
                        }
                    }else{
                        // Any response other than yes, in any case, clears msg so no TMSG is added
                        // and only Register and Help remain; TreeMap orders A before B.
                        msg = "";
                        result.put("A|REGISTER|_FIDJ_40", "Register");
                        result.put("B|HELP|_FIDJ_30", "Help");
                    }
                }
            }                            
            
            if(!msg.isEmpty()){
                result.put("TMSG", msg);
                log.info("This is the message to display to user:: " +msg);
            }          
        } catch (Exception e) {
            log.error(e, e);
            // On an exception the current msg, usually the failure text, is still shown beside any
            // entries already added.
            result.put("TMSG", msg);
        }
        return result;
    }
}
