/*
 * Carries out the final transaction of a session and reports it. processUssdRequest reads the
 * session JSON and picks a flow from USERACTION first, then from MAINOPTIONS: PIN change, add
 * product, redemption, statement or balance. It builds a %23-separated query for
 * APICall.callLiveVasgate and judges the reply through hasStatus or a success-word match. It
 * returns a small JSON string with an error code and a message, and processUssdResponse later
 * pulls that message back out. PIN values are masked in the request lines that carry them before
 * they are logged.
 */
package com.velsalin.HmiUssd;

import com.velsalin.new_ussd.commons.APICall;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;
import com.google.gson.Gson;

import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class Terminate extends UssdSessionTerminatorInterface {

    static Logger log = new Terminate().doLog();

    private Logger doLog() {
        return getLogger("HMI");
    }

    @Override
    public String processUssdRequest(String json) {
        log.info("json received:: " + CheckPIN.maskPins(json));
        String respMsg = "";
        String error = "06";
                
        /*INITIALIZE REQUIRED PARAMS*/   
        Gson gson=new Gson();
        Map<String, String> params = gson.fromJson(json, Map.class);        
        // A missing MSISDN, or one too short after the split, throws here; this parsing sits
        // outside any try, so the exception leaves processUssdRequest.
        String mobile = params.get("MSISDN").split(Pattern.quote("***"))[0]; 
        mobile = mobile.substring(3);
        String reference = params.containsKey("REFERENCE") ? params.get("REFERENCE") : "";
        String userAction = params.containsKey("USERACTION") ? params.get("USERACTION") : "";
        String mainOpts = params.containsKey("MAINOPTIONS") ? params.get("MAINOPTIONS") : "";
        String amount = params.containsKey("AMOUNT") ? params.get("AMOUNT") : "";
        String provider = params.containsKey("PROVIDER") ? params.get("PROVIDER") : ""; 
        
        // USERACCS needs at least two |-separated parts, so "0011234567|E.P.C" gives number
        // 0011234567 and type E.P.C. A single part throws, and nothing in this method catches it.
        String [] accNoParts = params.containsKey("USERACCS") ? params.get("USERACCS").split("\\|") : null; 
        String accNo = "";        
        String accType = "";
        if(accNoParts !=null){
            accNo = accNoParts[0];
            accType = accNoParts[1];
        }
        
        log.info("AccNo:: " + accNo + " - AccType:: " +accType);
        if(!accNo.isEmpty())
            accNo = prepAccNo(accNo);        
        
        String queryString = "";
        // An empty USERACTION skips every flow and returns error 06 with an empty message.
        // USERACTION is tested before MAINOPTIONS, so a value containing change pin in any letter
        // case takes the first flow.
        if(!userAction.isEmpty()){       
            if(userAction.toLowerCase().contains("change pin")){
                String newPin = params.containsKey("NEWPIN") ? params.get("NEWPIN") : "";
                String newPinConf = params.containsKey("NEWPIN1") ? params.get("NEWPIN1") : "";
                if(newPin.equals(newPinConf)){
                    String [] response = APICall.callLiveVasgate("", "HMI", "", "update%20pin%23" + mobile.trim() + "%23" + newPin.trim(), reference);
                    log.info("Request:: " + response[0].replace("%23" + mobile.trim() + "%23" + newPin.trim(), "%23" + mobile.trim() + "%23****") + "\nResponse:: " + response[1]);
                    Map<String, String> map = new Gson().fromJson(response[1], Map.class);
                    // Gson returns null for an empty reply, so the null check turns that case into
                    // an empty string and the failure message.
                    String originalRsp = map != null && map.containsKey("response") ? map.get("response") : "";
                    // The lowercased value must contain a word starting with success, across
                    // lines: "PIN Change Success" passes, while "unsuccessful" fails because no
                    // word boundary comes before its s.
                    if(originalRsp.toLowerCase().matches("(?s).*\\bsuccess.*")){
                        error = "00";
                        respMsg = "PIN Change Successful. Kindly redial shortcode to perform any other transaction.";
                    }else{
                        respMsg = "Unable to change your PIN at the moment. Kindly retry later.";
                    }
                }else{
                    log.info("Pin mismatch. Notify user.");
                    respMsg = "Pin mismatch. Notify user.";
                }
            }else{
                // The MAINOPTIONS tests run in order and the first substring match wins, so a
                // value containing both add product and balance is handled as add product.
                if(mainOpts.toLowerCase().contains("add product")){
                    String pdtType = params.containsKey("PRODUCTTYPE") ? params.get("PRODUCTTYPE") : "";
                    String fundSource = params.containsKey("FUNDSOURCE") ? params.get("FUNDSOURCE") : "";
                    String invKnowledge = params.containsKey("INVKNOWLEDGE") ? params.get("INVKNOWLEDGE") : "";
                    String invType = params.containsKey("INVTYPE") ? params.get("INVTYPE") : "";
                    queryString = "add%20product%23" + mobile.trim() + "%23" + pdtType.trim() + "%23" + fundSource.trim() + "%23" + invKnowledge.trim() + "%23" + amount.trim() + "%23" + invType.trim();
                    String [] response = APICall.callLiveVasgate("", "HMI", "", queryString, reference);
                    log.info("Request:: " + response[0] + "\nResponse:: " + response[1]);
                    
                    if(hasStatus(response[1], "201")){
                        error = "00";
                        respMsg = "New Product Request successfully sent. You will be notified shortly in an SMS of its success.";
                    }else{
                        respMsg = "New Product Request failed. Please try again later.";
                    }
                }else if(mainOpts.toLowerCase().contains("redemption")){                    
                    queryString = "redemption%23" + accNo.trim() + "%23" + amount.trim() + "%23" + reference.trim() + "%23" + provider.trim();
                    String [] response = APICall.callLiveVasgate("", "HMI", "", queryString, reference);
                    log.info("Request:: " + response[0] + "\nResponse:: " + response[1]);
                    
                    if(hasStatus(response[1], "201")){
                        error = "00";
                        respMsg = "Redemption request successfully sent. You will be notified shortly in an SMS of its success.";
                    }else{
                        respMsg = "Redemption Request failed. Please try again later.";
                    }
                }else if(mainOpts.toLowerCase().contains("stmt")){
                    String startDate = params.containsKey("STARTDATE") ? params.get("STARTDATE") : "";
                    String endDate = params.containsKey("ENDDATE") ? params.get("ENDDATE") : "";
                    String email = params.containsKey("EMAIL") ? params.get("EMAIL") : "";
                    queryString = "statement%23" + accNo.trim() + "%23" + startDate.trim() + "%23" + endDate.trim() + "%23" + email.trim();
                    log.info("QueryString for Statement Request:: " + queryString);                    
                    String [] response = APICall.callLiveVasgate("", "HMI", "", queryString, reference);
                    log.info("Request:: " + response[0] + "\nResponse:: " + response[1]);                    
                    if(hasStatus(response[1], "200")){
                        error = "00";
                        respMsg = "Statement request successfully sent. You will receive an email to this effect shortly.";
                        log.info("Output:: " + respMsg);
                    }else{
                        respMsg = "Statement Request failed. Please try again later.";
                    }
                }else if(mainOpts.toLowerCase().contains("balance")){
                    /*CHECK IF IT IS A HIP ACCOUNT*/
                    if(accType.toLowerCase().equals("h.i.p")){
                        // The HIP case compares the lowercased type from USERACCS with h.i.p, the
                        // label CheckAcc shows as H.I.P, and makes no API call.
                        log.info("This is an HIP balance enquiry");
                        respMsg = "Please send an email to customercare@investments.example with your certificate number.";
                    }else{
                        String pin = params.containsKey("PROJECTEDINPUT") ? params.get("PROJECTEDINPUT") : "";
                        queryString = "balance%20check%23" + accNo.trim() + "%23" + pin.trim();
                        log.info("QueryString formed:: balance%20check%23" + accNo.trim() + "%23****");
                        String [] response = APICall.callLiveVasgate("", "HMI", "", queryString, reference);
                        log.info("Request:: " + response[0].replace(queryString, "balance%20check%23" + accNo.trim() + "%23****") + "\nResponse:: " + response[1]);
                        
                        /*PARSE BALANCE VALUE AS A NUMBER*/
                        try{
                            Map<String, String> map = new Gson().fromJson(response[1], Map.class);
                            String balance = map.containsKey("response") ? map.get("response") : "";
                            // An empty reply (null map), a missing response key or a non-numeric
                            // value each lands in the catch and leaves error at 06. A reply of
                            // "1500" prints as GHC1500.0, because the double uses Java's default
                            // formatting.
                            double balDouble = Double.parseDouble(balance);
                            error = "00";
                            respMsg = "Your current balance is:: GHC" + balDouble;
                        }catch(Exception e){
                            respMsg = "Balance Enquiry failed. Please try again later.";
                        }                        
                    }
                }else if(mainOpts.toLowerCase().contains("change pin")){
                    String cPin = params.containsKey("CPIN") ? params.get("CPIN") : "";
                    String cPin1 = params.containsKey("CPIN1") ? params.get("CPIN1") : "";
                    // The two current-PIN entries are compared only with each other; a mismatch
                    // returns Incorrect PIN without any API call.
                    if(cPin1.equals(cPin)){
                        String nPin = params.containsKey("NPIN") ? params.get("NPIN") : "";
                        String nPin1 = params.containsKey("NPIN1") ? params.get("NPIN1") : "";
                        if(nPin.equals(nPin1)){
                            queryString = "update%20pin%23" + mobile.trim() + "%23" + nPin.trim();
                            String [] response = APICall.callLiveVasgate("", "HMI", "", queryString, reference);
                            log.info("Request:: " + response[0].replace(queryString, "update%20pin%23" + mobile.trim() + "%23****") + "\nResponse:: " + response[1]);
                            
                            // Unlike the earlier PIN flow, this matches the raw reply text and
                            // requires the success word inside the quoted value of the response
                            // key.
                            if(response[1].toLowerCase().matches("(?s).*\"response\"\\s*:\\s*\"[^\"]*\\bsuccess.*")){
                                error = "00";
                                respMsg = "You have successfully updated your PIN.";
                                log.info("Output:: " + respMsg);
                            }else{
                                respMsg = "PIN Update failed. Please try again later.";
                            }
                        }else{
                            respMsg = "New PIN entries do not match. Please try again.";
                        }
                    }else{
                        respMsg = "Incorrect PIN entered. Please try again.";
                    }
                }else{
                    log.info("This is not a PIN Change or an Add Product or a Redemption transaction");
                    respMsg = "Unknown Request. Please try again later";
                }
            }           
        }            
        
        // error stays 06 on every path that does not set 00. respMsg is inserted without escaping,
        // so it must hold no double quotes or backslashes, which the fixed messages here satisfy.
        return "{\"error\":\"" + error + "\",\"msg\":\"" + respMsg + "\"}";
    }
    
    /*THE STATUS THE REPLY GIVES, NOT THE SAME DIGITS IN A DATE, AMOUNT OR ID*/
    boolean hasStatus(String reply, String status){
        // The status must directly follow the status key, optionally quoted, and end at a word
        // boundary. {"status":"201"} and {"status": 201} match, {"status":"2010"} does not, and
        // (?s) lets the match span multi-line replies.
        return reply.matches("(?s).*\"status\"\\s*:\\s*\"?" + status + "\\b.*");
    }

    /**
     * Drops the last character whenever a bar appears anywhere: "12345|" becomes "12345", and
     * "12|34" becomes "12|3".
     */
    public String prepAccNo(String accNo){
        if(accNo.contains("|"))
            accNo = accNo.substring(0, accNo.length()-1);
        return accNo;
    }

    @Override
    public String processUssdResponse(String json, String processedOutput) {
        String msg = "";
        try{
            Gson gson = new Gson();
            Map<String, String> params = gson.fromJson(processedOutput, Map.class);
            msg = params.get("msg");
        }catch(Exception e){
        }        
        return msg;
    }
}
