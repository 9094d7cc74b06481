package ice.net;

import java.io.IOException;

/**
 * A connection that feeds a CachedInputStream with the body of a response.
 */
public interface Connection {

    /**
     * Pushes the next part of the body to the stream; false at the end of the body.
     */
    boolean moreData() throws IOException;

    /**
     * Closes the connection behind the stream.
     */
    void close() throws IOException;
}
