package ice.net;

import java.io.IOException;

/**
 * The server refused to serve the document (status 403).
 */
public class ForbiddenException extends IOException {

    /**
     * Raised for status 403.
     */
    public ForbiddenException(String message) {
        super(message);
    }
}
