package ice.net;

import java.net.URL;
import java.net.URLStreamHandler;
import java.util.Hashtable;

/**
 * The stream handler factory of the JVM, installed by the first addStreamHandler:
 * it makes the handlers registered by class name, and leaves every other protocol
 * to the JDK's own handlers.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {

    /**
     * Lower-cased protocol names mapped to handler class names; shared by every caller and read by
     * the installed factory.
     */
    private static Hashtable handlerClasses = new Hashtable();
    private static URLStreamHandlerFactory installed;

    /**
     * Registers the URLStreamHandler class that serves protocol.
     */
    public static synchronized void addStreamHandler(String protocol, String className) {
        // Lower-cased here and at lookup, so "HTTP" and "http" find the same class.
        handlerClasses.put(protocol.toLowerCase(), className);
        if (installed == null) {
            installed = new URLStreamHandlerFactory();
            try {
                // The JVM takes one factory per run; a second call throws an Error, caught below.
                URL.setURLStreamHandlerFactory(installed);
            } catch (Error alreadySet) {
                // another factory owns the JVM; only handlers passed to URLs directly work
            }
        }
    }

    public URLStreamHandler createURLStreamHandler(String protocol) {
        String className = (String) handlerClasses.get(protocol.toLowerCase());
        if (className == null) {
            // null makes URL fall back to the JDK's own handler for the protocol.
            return null;
        }
        try {
            // A new handler on every call; a class that cannot be loaded or built counts as
            // unregistered.
            return (URLStreamHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }
}
