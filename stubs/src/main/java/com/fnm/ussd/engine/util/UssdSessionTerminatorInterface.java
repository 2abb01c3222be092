/*
 * Stand-in for the USSD engine's session terminator base. The engine is a host
 * program and is not rebuilt here: this holds only what the terminator uses.
 */
package com.fnm.ussd.engine.util;

import org.apache.log4j.Logger;

public abstract class UssdSessionTerminatorInterface {

    public UssdSessionTerminatorInterface() {
    }

    public Logger getLogger(String name) {
        return Logger.getLogger(name);
    }

    public abstract String processUssdRequest(String json);

    public abstract String processUssdResponse(String json, String processedOutput);
}
