// Stand-in for the IDE host's org.openide API (TopManager): only the members the parts call.
package org.openide;

public class TopManager {

    private static final TopManager DEFAULT = new TopManager();

    private final ErrorManager errorManager = new ErrorManager();

    public static TopManager getDefault() {
        return DEFAULT;
    }

    public ErrorManager getErrorManager() {
        return errorManager;
    }
}
