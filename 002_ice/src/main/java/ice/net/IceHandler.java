package ice.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Vector;

/**
 * The http stream handler: opens ice.net.HttpURLConnections and keeps the open
 * ones until their streams are closed.
 */
public class IceHandler extends URLStreamHandler {

    private Vector connections = new Vector();

    /**
     * The connection stays in connections until it calls remove.
     */
    protected URLConnection openConnection(URL url) {
        HttpURLConnection connection = new HttpURLConnection(url);
        // init links the connection to this handler before it is tracked.
        connection.init(this);
        connections.addElement(connection);
        return connection;
    }

    /**
     * Used for urls that name no port.
     */
    protected int getDefaultPort() {
        return 80;
    }

    /**
     * Reached through IceConnection.remove once the connection's stream is closed.
     */
    void remove(HttpURLConnection connection) {
        connections.removeElement(connection);
    }
}
