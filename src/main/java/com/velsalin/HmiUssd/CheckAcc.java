/*
 * Looks up the caller's accounts by mobile number and turns them into the next menu step. The
 * MSISDN is trimmed and sent as a verify query through APICall.callLiveVasgate, and the reply's
 * items array is read. In an add-product flow the method offers those of a fixed set of three
 * products that no account already holds. Otherwise it lists the accounts with masked numbers, or
 * passes a single account on as a bare key. The returned TreeMap holds menu keys and labels plus a
 * TMSG prompt, with maskAcc and removeDots shaping the labels and keys.
 */
package com.velsalin.HmiUssd;

import com.velsalin.new_ussd.commons.APICall;
import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class CheckAcc extends UssdActionClassInterface {

    static Logger log = new CheckAcc().doLog();

    private Logger doLog() {
        return  getLogger("HMI");
    }

    public TreeMap<String, String> processIntermediateAction(String json) {
        log.info("Json received: " + json);
        TreeMap<String, String> result = new TreeMap<>();
        try {
            Gson gson = new Gson();
            Map<String, String> params = gson.fromJson(json, Map.class);
            // Splitting on the literal *** keeps only the part before it, so "233201234567***x"
            // becomes "233201234567".
            String mobile = params.get("MSISDN").split(Pattern.quote("***"))[0];
            String reference = params.containsKey("REFERENCE") ? params.get("REFERENCE") : "";
            String mainOpts = params.containsKey("MAINOPTIONS") ? params.get("MAINOPTIONS") : "";
            // Drops the first three characters, turning "233201234567" into "201234567"; a shorter
            // value or a missing MSISDN throws and ends in the catch with an empty result.
            mobile = mobile.substring(3);
            
            /*HITTING THE API*/
            String[] response = APICall.callLiveVasgate("", "HMI", "", "verify%23" + mobile, reference);
            log.info("HMI Request:: " + response[0] + "\nHMI Response:: " + response[1]);            

            if (!response[1].isEmpty()) {
                JsonParser jsonParser = new JsonParser();
                // If items is absent, get returns null and the call throws, so the catch returns
                // an empty result; a non-array items leaves accArray null, with the same empty
                // outcome.
                JsonArray accArray = jsonParser.parse(response[1]).getAsJsonObject().get("items").isJsonArray()
                        ? jsonParser.parse(response[1]).getAsJsonObject().get("items").getAsJsonArray()
                        : null;
                String accNo = "";
                String accType = "";
                if (accArray != null) {
                    if(mainOpts.toLowerCase().equals("add product")){
                        ArrayList<String> subscriptionList = new ArrayList<>();
                        for (int i = 0; i < accArray.size(); i++) {
                            accType = accArray.get(i).getAsJsonObject().get("account_type").getAsString();
                            // Duplicates are skipped so that two accounts of one type count once
                            // in the size test below; two E.P.C accounts give a list of size one.
                            if(!subscriptionList.contains(accType))
                                subscriptionList.add(accType);
                        }
                        // A fresh list is built on each call, so the removals made by
                        // buildAvailableProductTypeList never carry over into a later request.
                        ArrayList<String> productList = new ArrayList<String>() {
                            {
                                add("A.I.C"); add("E.P.C"); add("H.I.P");                                
                            }
                        };
                        /*BUILD LIST OF PRODUCTS TO DISPLAY TO USERS*/                        
                        if(productList.size() > subscriptionList.size()){   
                            result = buildAvailableProductTypeList(result, subscriptionList, productList);
                            result.put("TMSG", "Select a Product:~");
                            return result;
                        }else{
                            log.info("No available products for user to add.");
                            result.put("TMSG", "Sorry. You are subscribed to all available products.~");
                            result.put("_FIDJ_45", "");
                            return result;
                        }
                    }else{
                        if (accArray.size() > 1) {
                            for (int i = 0; i < accArray.size(); i++) {
                                accNo = accArray.get(i).getAsJsonObject().get("account_number").getAsString();
                                accType = accArray.get(i).getAsJsonObject().get("account_type").getAsString();
                                // The key keeps the full number and type for later steps while the
                                // label is masked: "0011234567" of type E.P.C shows as "E.P.C -
                                // 001****4567". TreeMap orders entries by key, so the menu follows
                                // account numbers compared as strings.
                                result.put(accNo + "|" + accType, accType + " - " + maskAcc(accNo));
                            }
                            result.put("TMSG", "Select an Account~");
                            return result;
                        } else {
                            if (accArray.size() == 1) {
                                accNo = accArray.get(0).getAsJsonObject().get("account_number").getAsString();
                                accType = accArray.get(0).getAsJsonObject().get("account_type").getAsString();
                                // The lone account travels in the key with the suffix as written
                                // and an empty label, and no TMSG is set; an empty items array
                                // leaves result empty.
                                result.put(accNo + "|" + accType + "_FIDJ_5", "");
                            }
                        }
                    } 
                }
            }
        } catch (Exception e) {
            log.error(e, e);
        }
        return result;
    }

    /**
     * Held types remove products by exact, case-sensitive match, and each remaining product is
     * keyed by its dotless form. With held types [E.P.C], the list [A.I.C, E.P.C, H.I.P] leaves
     * keys AIC and HIP, labelled A.I.C and H.I.P.
     */
    private TreeMap<String, String> buildAvailableProductTypeList(TreeMap<String, String> result, ArrayList<String> subscriptionList, ArrayList<String> productList) {
        for(int i = 0; i < subscriptionList.size(); i++){
            for(int j = 0; j < productList.size(); j++){
                if(subscriptionList.get(i).equals(productList.get(j))){
                    productList.remove(j);
                }
            }
        }
        for(int i = 0; i < productList.size(); i++){
            result.put(removeDots(productList.get(i)), productList.get(i));
        }
        return result;
    }

    /**
     * Keeps the first three and last four characters, so "0011234567" becomes "001****4567"; null
     * and numbers of seven characters or fewer come back unchanged, because the part after the
     * first three must be longer than four.
     */
    String maskAcc(String accNo) {
        if (accNo != null && accNo.length() > 3) {            
            String firstPart = accNo.substring(0, 3);
            String rest = accNo.substring(3, accNo.length());
            if (rest.length() > 4) {
                rest = rest.substring(rest.length() - 4, rest.length());
                return firstPart + "****" + rest;
            }
        }
        return accNo;
    }

    String removeDots(String product){
        if(product.contains(".")){
            product = product.replace(".", "");
        }
        return product;
    }
}
