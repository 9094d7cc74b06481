package ice.net;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * Carries authentication information.
 * <p/>
 * Instances of this class will contain realm, location, and other
 * needed information for authentication.
 * <p/>
 * When an AuthenticationEvent is thrown as related to a particular
 * Authentication instance, the consumer of the event should acquire whatever
 * information is necessary to establish userName and password using the
 * instance obtained for that event.
 * <p/>
 * Then once userName and password have been established, the consumer of
 * the event can push the authentication back onto the AuthenticationManager
 * with setAuthentication().
 */
public class Authentication implements Serializable {
    private URL location;
    private String realm,
            userName, nonce, method,
            //Password for above userName
            password;
    private boolean isProxyAuth = false,
            //Whether user has confirmed this authentication info
            isConfirmed,
            //Whether this authentication should be abandoned
            giveUpNow = false;
    // 0 is Basic, 1 is Digest
    private int type;

    /**
     * Transient, so it is not written with the object. readObject turns it back on, and
     * AuthenticationManager sets it from digestAvailable on each new instance.
     */
    private transient boolean digestEnabled = true;

    public Authentication(URL location) {
        this.location = location;
    }

    protected void setDigestEnabled(boolean enable) {
        digestEnabled = enable;
    }

    /**
     * Default deserialization would leave the transient flag false, so it is set back to true
     * here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        digestEnabled = true;
    }

    /**
     * Returns whether this authentication has been confirmed in advance.
     */
    public boolean isConfirmed() {
        return isConfirmed;
    }

    /**
     * Set whether this authentication has been confirmed in advance.
     */
    public void setConfirmed(boolean b) {
        isConfirmed = b;
    }

    /**
     * Sets whether this authentication is a proxy authentication.
     */
    public void setIsProxyAuth(boolean b) {
        isProxyAuth = b;
    }

    /**
     * Returns whether this authentication is a proxy authentication.
     * @see #setIsProxyAuth(boolean)
     */
    public boolean isProxyAuth() {
        return isProxyAuth;
    }

    /**
     * Returns the credentials string for an Authorization header,
     * Basic or Digest depending on the type of this authentication.
     */
    public String getAuthString() {
        // Basic credentials are userName:password encoded by Htuu. A null userName or password
        // becomes the text "null" in the pair.
        if (type == 0) {
            return new StringBuffer("Basic ").append(Htuu.encode(new StringBuffer(String.valueOf(userName)).append(":").append(password).toString())).toString();
        }
        // With Digest off, this fixed text is returned instead of credentials.
        if (!digestEnabled) {
            return "Digest disabled";
        }
        // The response is MD5(HA1:nonce:HA2). HA1 hashes userName:realm:password and HA2 hashes
        // method:path, with no qop or cnonce.
        String ha1Str = new String(new StringBuffer(String.valueOf(userName)).append(":").append(realm).append(":").append(password).toString());
        // getFile keeps the query part, and the same value is sent as uri= below.
        String ha2Str = new String(new StringBuffer(String.valueOf(method)).append(":").append(location.getFile()).toString());
        MyDigest md1 = null, md2 = null, md3 = null;
        try {
            // The class is loaded by name, so Digest works only when it is present at run time.
            String className = "ice.net.MyMessageDigest";
            md1 = (MyDigest) Class.forName(className).newInstance();
            md2 = (MyDigest) Class.forName(className).newInstance();
            md3 = (MyDigest) Class.forName(className).newInstance();

            md1 = md1.getInstance("MD5");
            md2 = md2.getInstance("MD5");
            md3 = md3.getInstance("MD5");
        } catch (Throwable er) {
        }
        // Each hash is read from toString after digest(), so update, digest and toString must run
        // in this order.
        md1.update(ha1Str.getBytes());
        md2.update(ha2Str.getBytes());
        md1.digest();
        md2.digest();
        String ha1 = extractHash(md1.toString());
        String ha2 = extractHash(md2.toString());
        String mdStr = new String(new StringBuffer(String.valueOf(ha1)).append(":").append(nonce).append(":").append(ha2).toString());
        md3.update(mdStr.getBytes());
        md3.digest();
        String response = extractHash(md3.toString());

        return new String(new StringBuffer("Digest realm=\"").append(realm).append("\",username=\"").append(userName).append("\",uri=\"").append(location.getFile()).append("\",nonce=\"").append(nonce).append("\",response=\"").append(response).append("\"").toString());

    }

    // the digest's string form carries the hash between '<' and '>'
    private String extractHash(String s) {
        // Throws StringIndexOutOfBoundsException if either bracket is missing.
        return (s.substring(s.indexOf("<") + 1, s.indexOf(">")));
    }

    public String getType() {
        // Any type other than 0 reports Digest. setType keeps the value at 0 or 1.
        if (type == 0) {
            return "Basic";
        }
        return "Digest";
    }

    public String getLocation() {
        return location.toString();
    }

    public String getRealm() {
        return realm;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    protected String getNonce() {

        // Never returns null; an unset nonce reads as an empty string.
        return nonce == null ? "" : nonce;
    }

    protected String getMethod() {
        return method;
    }

    /**
     * Returns whether this authentication should be abandoned.
     */
    public boolean giveUp() {
        return giveUpNow;
    }

    public void setGiveUp(boolean b) {
        giveUpNow = b;
    }

    /**
     * Sets realm name.
     */
    public void setRealm(String s) {
        realm = s;
    }

    /**
     * Sets the request method used for Digest authentication.
     */
    public void setMethod(String s) {
        method = s;
    }

    protected void setType(int type) {
        // Any value outside 0..1 is stored as 0, so an unknown type falls back to Basic.
        if (type > 1) {
            type = 0;
        }
        if (type < 0) {
            type = 0;
        }
        this.type = type;
    }

    protected void setNonce(String a) {
        nonce = a;
    }

    /**
     * Sets username.
     */
    public void setUserName(String s) {
        userName = s;

    }

    /**
     * Sets password.
     */
    public void setPassword(String p) {
        password = p;
    }

    /**
     * The password is left out.
     */
    public String toString() {
        return new String(new StringBuffer("Authentication ").append(realm).append(" ").append(location).append(" ").append(userName).toString());
    }
}
