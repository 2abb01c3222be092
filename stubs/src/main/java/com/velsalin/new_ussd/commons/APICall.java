/*
 * Replacement for the commons library's APICall, which no registry serves.
 * Makes the real HTTP GET to the gateway at the system property vasgate.url.
 */
package com.velsalin.new_ussd.commons;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class APICall {

    /* The command comes URL-encoded from its callers but for spaces in values; returns {URL called, body}, the body "" on failure. */
    public static String[] callLiveVasgate(String arg0, String service, String arg2, String command, String reference) {
        String url = System.getProperty("vasgate.url", "http://localhost:8085/vasgate");
        String body = "";
        try {
            url = url + "?service=" + URLEncoder.encode(service, "UTF-8") + "&command=" + command.replace(" ", "%20")
                    + "&reference=" + URLEncoder.encode(reference, "UTF-8")
                    + "&arg0=" + URLEncoder.encode(arg0, "UTF-8") + "&arg2=" + URLEncoder.encode(arg2, "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                body = out.toString("UTF-8");
            }
        } catch (Exception e) {
            body = "";
        }
        return new String[]{url, body};
    }
}
