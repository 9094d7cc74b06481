package ice.net;

import java.util.EventListener;

/**
 * Told by the AuthenticationManager when a server asks for credentials; the
 * listener fills in user name and password on the event's Authentication.
 */
public interface AuthenticationListener extends EventListener {

    /**
     * Called once per request for credentials.
     */
    void onAuthenticationEvent(AuthenticationEvent event);
}
