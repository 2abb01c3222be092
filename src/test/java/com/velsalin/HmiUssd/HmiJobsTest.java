/*
 * Drives VerifyUser, CheckAcc, CheckPIN and Terminate through whole USSD jobs against an
 * HmiGateway started fresh for each test. @Before loads the gateway from its data file and puts
 * its URL in the vasgate.url property, which APICall reads on every call. Changes that Terminate
 * makes to PINs, products and balances are therefore seen by later calls in the same test, but
 * start over in the next test. Each test builds session JSON from single-quoted fields and
 * compares either the returned map, through TreeMap toString with keys in sorted order, or the
 * final message.
 */
package com.velsalin.HmiUssd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.StringWriter;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.HmiGateway;

/* Each job through the classes as the runner calls them, against the gateway stand-in and its data file. */
public class HmiJobsTest {

    /**
     * Session fields for three customers of the data file: the tests expect KWAME to have PIN 1234
     * and A.I.C and H.I.P accounts, AMA to have PIN 4321 and one A.I.C account, and YAW to have no
     * PIN yet.
     */
    private static final String KWAME = "'MSISDN':'233241234567***1','REFERENCE':'R1'";
    private static final String AMA = "'MSISDN':'233245556677***1','REFERENCE':'R2'";
    private static final String YAW = "'MSISDN':'233209876543***1','REFERENCE':'R3'";

    private HttpServer gateway;

    @Before
    public void startGateway() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URL; the
        // property is set again here, so a test that repoints it cannot affect the next one.
        gateway = HmiGateway.start(0, "stubs/hmi-customers.json");
        System.setProperty("vasgate.url", "http://localhost:" + gateway.getAddress().getPort() + "/vasgate");
    }

    @After
    public void stopGateway() {
        gateway.stop(0);
    }

    private static String json(String fields) {
        // Single quotes avoid escaping, e.g. "'A':'1'" becomes {"A":"1"}; since every ' becomes ",
        // a value can never hold an apostrophe.
        return "{" + fields.replace('\'', '"') + "}";
    }

    private static TreeMap<String, String> verifyUser(String fields) {
        return new VerifyUser().processIntermediateAction(json(fields));
    }

    private static TreeMap<String, String> checkAcc(String fields) {
        return new CheckAcc().processIntermediateAction(json(fields));
    }

    /**
     * Calls processUssdRequest, then hands its output to processUssdResponse, the same order
     * UssdEngine uses, and returns only the second result.
     */
    private static String terminate(String fields) {
        Terminate terminate = new Terminate();
        return terminate.processUssdResponse(json(fields), terminate.processUssdRequest(json(fields)));
    }

    @Test
    public void verifyUserAsksForPinOrToSetOneOrToRegister() {
        TreeMap<String, String> known = verifyUser(KWAME);
        assertEquals("Welcome Kwame Mensah!~~Enter PIN:~~", known.get("TMSG"));
        // The known PIN comes back as the key "PIN|1234", the form CheckPIN later reads from
        // USERACTION.
        assertTrue(known.containsKey("PIN|1234"));
        // With no PIN on file, the menu offers Set PIN and Help instead of asking for a PIN.
        assertEquals("{A|CHANGE PIN|_FIDJ_20=Set PIN, B|HELP|_FIDJ_30=Help, "
                + "TMSG=Welcome Yaw Boateng!~You are required to set your 4-digit PIN:~}", verifyUser(YAW).toString());
        // A number the gateway does not know gets Register and Help and no TMSG.
        assertEquals("{A|REGISTER|_FIDJ_40=Register, B|HELP|_FIDJ_30=Help}",
                verifyUser("'MSISDN':'233299999999***1'").toString());
        // Without MSISDN, verification fails.
        assertEquals("Failed to verify your identitfy", verifyUser("'REFERENCE':'R1'").get("TMSG"));
    }

    @Test
    public void checkAccListsMaskedAccountsOrPassesTheOnlyOne() {
        // Each key is number|type and each value is type plus the number masked to its first three
        // and last four digits, e.g. 1031456789 becomes 103****6789.
        assertEquals("{1031456789|A.I.C=A.I.C - 103****6789, 1038765432|H.I.P=H.I.P - 103****5432, TMSG=Select an Account~}",
                checkAcc(KWAME).toString());
        // With a single account, nothing is listed: one entry keyed number|type plus _FIDJ_5, with
        // an empty value.
        assertEquals("{1034567123|A.I.C_FIDJ_5=}", checkAcc(AMA).toString());
    }

    @Test
    public void settingPinIsThenAskedForAndMismatchIsRefused() {
        // NEWPIN 5678 against NEWPIN1 5679 is refused before the gateway is asked.
        assertEquals("Pin mismatch. Notify user.",
                terminate(YAW + ",'USERACTION':'A|CHANGE PIN|','NEWPIN':'5678','NEWPIN1':'5679'"));
        assertEquals("PIN Change Successful. Kindly redial shortcode to perform any other transaction.",
                terminate(YAW + ",'USERACTION':'A|CHANGE PIN|','NEWPIN':'5678','NEWPIN1':'5678'"));
        // The gateway kept the new PIN, so VerifyUser now offers PIN|5678.
        assertTrue(verifyUser(YAW).containsKey("PIN|5678"));
        String unable = "Unable to change your PIN at the moment. Kindly retry later.";
        // The gateway answers "unsuccessful" for a number it does not know.
        assertEquals(unable, terminate("'MSISDN':'233299999999***1','USERACTION':'A|CHANGE PIN|','NEWPIN':'5678','NEWPIN1':'5678'"));
        // The test expects no gateway on port 1; the failed call leaves APICall with an empty
        // body, which gives the same message.
        System.setProperty("vasgate.url", "http://localhost:1/vasgate");
        assertEquals(unable, terminate(YAW + ",'USERACTION':'A|CHANGE PIN|','NEWPIN':'5678','NEWPIN1':'5678'"));
    }

    @Test
    public void addedProductIsListedUntilAllAreHeld() {
        // KWAME already holds A.I.C and H.I.P, so only E.P.C is offered.
        assertEquals("{EPC=E.P.C, TMSG=Select a Product:~}", checkAcc(KWAME + ",'MAINOPTIONS':'Add Product'").toString());
        assertEquals("New Product Request successfully sent. You will be notified shortly in an SMS of its success.",
                terminate(KWAME + ",'USERACTION':'PIN|1234','MAINOPTIONS':'Add Product','PRODUCTTYPE':'EPC',"
                        + "'FUNDSOURCE':'Salary','INVKNOWLEDGE':'Basic','AMOUNT':'300','INVTYPE':'Lump sum'"));
        // Four entries: the three accounts plus TMSG.
        TreeMap<String, String> accounts = checkAcc(KWAME);
        assertEquals(4, accounts.size());
        // The gateway numbers new accounts from 1039000001, masked as 103****0001.
        assertTrue(accounts.containsValue("E.P.C - 103****0001"));
        assertEquals("Sorry. You are subscribed to all available products.~",
                checkAcc(KWAME + ",'MAINOPTIONS':'Add Product'").get("TMSG"));
        // The test expects the gateway to refuse this number, so no account is added.
        assertEquals("New Product Request failed. Please try again later.",
                terminate("'MSISDN':'233201555666***1','USERACTION':'PIN|1111','MAINOPTIONS':'Add Product','PRODUCTTYPE':'EPC',"
                        + "'FUNDSOURCE':'Salary','INVKNOWLEDGE':'Basic','AMOUNT':'300','INVTYPE':'Lump sum'"));
    }

    @Test
    public void redemptionIsSentWhileTheBalanceCoversIt() {
        String redeem = AMA + ",'USERACTION':'PIN|4321','MAINOPTIONS':'Redemption','USERACCS':'1034567123|A.I.C',"
                + "'AMOUNT':'500','PROVIDER':'MTN'";
        // AMA's A.I.C balance starts at 800.0 in a fresh gateway; 500 passes and leaves 300.
        assertEquals("Redemption request successfully sent. You will be notified shortly in an SMS of its success.",
                terminate(redeem));
        // The same 500 now exceeds the remaining 300, so the gateway refuses it.
        assertEquals("Redemption Request failed. Please try again later.", terminate(redeem));
        // The test expects this account to belong to nobody, so the gateway refuses it.
        assertEquals("Redemption Request failed. Please try again later.", terminate(redeem.replace("1034567123", "1032011234")));
    }

    @Test
    public void statementRequestIsSentForAKnownAccount() {
        String statement = KWAME + ",'USERACTION':'PIN|1234','MAINOPTIONS':'Stmt','USERACCS':'1031456789|A.I.C',"
                + "'STARTDATE':'01-01-2026','ENDDATE':'30-06-2026','EMAIL':'kwame@example.com'";
        assertEquals("Statement request successfully sent. You will receive an email to this effect shortly.", terminate(statement));
        // An account the gateway cannot find gets status 404 and the failure text.
        assertEquals("Statement Request failed. Please try again later.", terminate(statement.replace("1031456789", "1032001234")));
    }

    @Test
    public void balanceNeedsTheOwnersPinAndHipGoesByEmail() {
        String balance = AMA + ",'USERACTION':'PIN|4321','MAINOPTIONS':'Balance','USERACCS':'1034567123|A.I.C'";
        // PROJECTEDINPUT is the PIN sent with the balance check; it matches the owner's PIN, and
        // 800.0 is the unformatted double.
        assertEquals("Your current balance is:: GHC800.0", terminate(balance + ",'PROJECTEDINPUT':'4321'"));
        // A wrong PIN makes the gateway answer "Invalid account or PIN", which becomes the failure
        // text.
        assertEquals("Balance Enquiry failed. Please try again later.", terminate(balance + ",'PROJECTEDINPUT':'1111'"));
        // An H.I.P account gets the email instruction instead of a balance.
        assertEquals("Please send an email to customercare@investments.example with your certificate number.",
                terminate(KWAME + ",'USERACTION':'PIN|1234','MAINOPTIONS':'Balance','USERACCS':'1038765432|H.I.P'"));
    }

    @Test
    public void changePinUpdatesOnlyWhenBothPairsMatch() {
        String change = KWAME + ",'USERACTION':'PIN|1234','MAINOPTIONS':'Change PIN','CPIN':'1234',";
        // CPIN and CPIN1 differ (1234 against 1235), so the change is refused even though the new
        // pair matches.
        assertEquals("Incorrect PIN entered. Please try again.", terminate(change + "'CPIN1':'1235','NPIN':'9876','NPIN1':'9876'"));
        // The current pair matches but NPIN 9876 and NPIN1 9875 differ.
        assertEquals("New PIN entries do not match. Please try again.", terminate(change + "'CPIN1':'1234','NPIN':'9876','NPIN1':'9875'"));
        assertEquals("You have successfully updated your PIN.", terminate(change + "'CPIN1':'1234','NPIN':'9876','NPIN1':'9876'"));
        // The gateway now holds 9876, so VerifyUser offers PIN|9876.
        assertTrue(verifyUser(KWAME).containsKey("PIN|9876"));
        // Both pairs match, but the gateway refuses the update for this number.
        assertEquals("PIN Update failed. Please try again later.",
                terminate("'MSISDN':'233299999999***1','USERACTION':'PIN|1111','MAINOPTIONS':'Change PIN','CPIN':'1111','CPIN1':'1111','NPIN':'2468','NPIN1':'2468'"));
    }

    @Test
    public void pinsStayOutOfTheLog() {
        StringWriter log = new StringWriter();
        // Captures everything written to the HMI logger during these calls.
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        Logger.getLogger("HMI").addAppender(appender);
        try {
            verifyUser(AMA);
            new CheckPIN().processIntermediateAction(json("'PROJECTEDINPUT':'4321','USERACTION':'PIN|4321'"));
            terminate(AMA + ",'USERACTION':'PIN|4321','MAINOPTIONS':'Balance','USERACCS':'1034567123|A.I.C','PROJECTEDINPUT':'4321'");
            terminate(AMA + ",'USERACTION':'PIN|4321','MAINOPTIONS':'Change PIN','CPIN':'4321','CPIN1':'4321','NPIN':'8642','NPIN1':'8642'");
            terminate(AMA + ",'USERACTION':'A|CHANGE PIN|','NEWPIN':'5678','NEWPIN1':'5678'");
        } finally {
            // Removed in finally so the appender does not stay on the logger if a call throws.
            Logger.getLogger("HMI").removeAppender(appender);
        }
        // The logged command is URL-encoded ("%20" a space, "%23" a '#') and shows **** where the
        // PIN would go.
        assertTrue(log.toString().contains("update%20pin%23245556677%23****"));
        // (?s) lets . match across newlines, so none of the PINs used above may appear anywhere in
        // the log; the log itself is the failure message.
        assertFalse(log.toString(), log.toString().matches("(?s).*(4321|8642|5678).*"));
    }

    @Test
    public void otherOptionIsAnUnknownRequest() {
        // A MAINOPTIONS value with no handler falls through to the unknown-request message.
        assertEquals("Unknown Request. Please try again later", terminate(KWAME + ",'USERACTION':'PIN|1234','MAINOPTIONS':'Loans'"));
    }
}
