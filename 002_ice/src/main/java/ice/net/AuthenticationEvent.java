package ice.net;

import java.util.EventObject;

/**
 * An AuthenticationEvent is an event that occurs when authentication
 * information is required.
 * <p/>
 * The event carries the Authentication instance concerned; listeners can
 * fill in username and password on it and hand it back to the
 * AuthenticationManager.
 */
public class AuthenticationEvent extends EventObject {
    private int type;
    private Authentication authentication;
    /**
     * An authentication not yet known to the AuthenticationManager.
     */
    public static final int UNKNOWN_INCOMING = 1;

    /**
     * o is the event source. AuthenticationManager passes itself as o, with UNKNOWN_INCOMING as
     * the type.
     */
    public AuthenticationEvent(int type, Authentication auth, Object o) {
        super(o);
        this.type = type;
        authentication = auth;
    }

    public int getType() {
        return type;
    }

    /**
     * Listeners fill in credentials on this same instance.
     */
    public Authentication getAuthentication() {
        return authentication;
    }
}
