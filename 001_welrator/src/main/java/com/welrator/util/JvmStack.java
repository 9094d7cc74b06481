package com.welrator.util;

/**
 * Stack helper for debug logs.
 */
public class JvmStack {

    /** How many callers getCallers lists. */
    private static final int DEPTH = 5;

    private JvmStack() {
    }

    /**
     * The callers of the method that calls this one, nearest first, e.g.
     * "a.B.open(B.java:12) < a.C.run(C.java:40)"; at most five of them.
     */
    public static String getCallers() {
        StackTraceElement[] st = new Throwable().getStackTrace();
        // st[0] is this method, st[1] the method that asks for its callers.
        StringBuilder sb = new StringBuilder();
        // Stops after five callers or at the stack's end, whichever comes first.
        for (int i = 2; i < st.length && i < 2 + DEPTH; i++) {
            if (sb.length() > 0)
                sb.append(" < ");
            // Element form is class.method(File:line).
            sb.append(st[i]);
        }
        return sb.toString();
    }
}
