package ice.net;

/**
 * A connection that is tracked by the handler that opened it.
 */
public interface IceConnection {

    /**
     * Removes the connection from its handler once its stream is closed.
     */
    void remove();
}
