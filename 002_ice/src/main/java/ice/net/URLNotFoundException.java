package ice.net;

import java.io.IOException;

/**
 * The server has no document at the url (status 404).
 */
public class URLNotFoundException extends IOException {

    /**
     * message becomes the IOException detail that getMessage returns.
     */
    public URLNotFoundException(String message) {
        super(message);
    }
}
