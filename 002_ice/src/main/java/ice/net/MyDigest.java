package ice.net;

/**
 * A message digest for Digest authentication, loaded by name so that the
 * package runs where no digest is available. Its string form carries the last
 * digest in hex between '&lt;' and '&gt;'.
 */
public abstract class MyDigest {

    /**
     * Returns a new digest for the algorithm.
     */
    public abstract MyDigest getInstance(String algorithm) throws Exception;

    /**
     * Adds input to the digest being computed.
     */
    public abstract void update(byte[] input);

    public abstract byte[] digest();
}
