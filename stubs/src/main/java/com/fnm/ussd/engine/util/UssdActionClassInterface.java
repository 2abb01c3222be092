/*
 * Stand-in for the USSD engine's action class base. The engine is a host
 * program and is not rebuilt here: this holds only what the action classes use.
 */
package com.fnm.ussd.engine.util;

import java.util.TreeMap;

import org.apache.log4j.Logger;

public abstract class UssdActionClassInterface {

    public UssdActionClassInterface() {
    }

    public Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    public abstract TreeMap<String, String> processIntermediateAction(String json);
}
