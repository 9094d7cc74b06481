// Stand-in for the IDE host's org.openide API (ErrorManager): only the members the parts call.
package org.openide;

public class ErrorManager {

    /** Reports the exception to the user; here on standard error. */
    public void notify(Throwable t) {
        t.printStackTrace();
    }
}
