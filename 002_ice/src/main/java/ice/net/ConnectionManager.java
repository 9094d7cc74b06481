package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

/**
 * Manages one or more connections. It can limit the number of
 * concurrent HTTP connections.
 **/
public class ConnectionManager {
    private boolean persistent;
    private static int activeConnections;
    private static int connectionLimit = 4;
    private static boolean limited;
    private static Object lock = new Object();

    static void acquireConnection() {
	synchronized ( lock ) {
	    if ( limited ) {
		// A caller counts itself before waiting and waits on the lock, up to 400 ms at a time.
		// releaseConnection takes the lock and wakes waiters when it lowers the count.
		activeConnections++;
	   	    while ( activeConnections > connectionLimit ) {
		Thread currentThread = Thread.currentThread();
	 	try { lock.wait(400); } catch ( InterruptedException e ) { }
		}
	    }
	}
    }

    static void releaseConnection() {
	// Each acquireConnection should be paired with one call here.
	synchronized ( lock ) {
	    if ( limited ) {
		activeConnections--;
		lock.notifyAll();
	    }
	}
    }

    /**
     * Enables/disables the connection limit.
     **/
    public static void setLimits( boolean enabled ) {
	limited = enabled;
    }

    /**
     * Set the maximum number of concurrent connections. Default value is 4.
     **/
    public static void setConnectionLimit( int amount ) {
	connectionLimit = amount;
    }
    
    /**
     * Creates a connection manager. Per default persistent connections are disabled.
     **/
    public ConnectionManager() {
	setPersistent( false );
    }

    /**
     * Sets persistent mode on or off.
     **/
    public void setPersistent( boolean value ) {
	persistent = value;
    }

    /**
     * Returns true of persistent connections are enabled.
     **/
    public boolean getPersistent() {
	return persistent;
    }

    /** 
     * Returns a connection for the provided parameters, or null when
     * persistent mode is on.
     **/
    public Connection getConnection( URLConnection urlConnection, URL url, InetAddress address, int port ) throws IOException {
	if ( !persistent ) {
	    Socket s;
	    if ( urlConnection instanceof HttpURLConnection ) {
		String protocol = url.getProtocol();
		String className = urlConnection.getClass().getName();
		// When the scheme and the connection class disagree, the connection is reopened from the
		// URL and a default port is switched: 80 to 443 for https, 443 to 80 for http.
		if ( protocol.equals("https") && !className.equals("ice.net.HttpsURLConnection")) {
		     urlConnection = url.openConnection();
		     if ( port == 80 )
		          port = 443;
		} else if ( protocol.equals("http") && !className.equals("ice.net.HttpURLConnection") ) {
		     urlConnection = url.openConnection();
		     if ( port == 443 )
		          port = 80;
		}
		s = ((HttpURLConnection) urlConnection).createSocket( address, port );
	    } else
		s = new Socket( address, port );
	    return new BasicConnection( HttpURLConnection.cacheMgr, s );
	}
	// In persistent mode no connection is made here.
	return null;
    }
}
