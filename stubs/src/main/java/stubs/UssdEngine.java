/*
 * Stand-in runner doing the USSD engine's part: loads a class by name, calls it
 * with the session JSON and prints what comes back.
 * Usage: UssdEngine <class name> '<session JSON>'
 */
package stubs;

import com.fnm.ussd.engine.util.UssdActionClassInterface;
import com.fnm.ussd.engine.util.UssdSessionTerminatorInterface;

import org.apache.log4j.BasicConfigurator;

public class UssdEngine {

    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Object target = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        if (target instanceof UssdActionClassInterface) {
            System.out.println(((UssdActionClassInterface) target).processIntermediateAction(args[1]));
        } else {
            UssdSessionTerminatorInterface terminator = (UssdSessionTerminatorInterface) target;
            String output = terminator.processUssdRequest(args[1]);
            System.out.println(output);
            System.out.println(terminator.processUssdResponse(args[1], output));
        }
    }
}
