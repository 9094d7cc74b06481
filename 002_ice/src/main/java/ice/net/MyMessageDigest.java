/*
 * Wraps a java.security.MessageDigest behind MyDigest: getInstance makes a fresh wrapper for the
 * named algorithm, update feeds it bytes, and digest finishes the hash and keeps the result for
 * toString.
 */
package ice.net;

import java.security.MessageDigest;

/**
 * MyDigest over java.security.MessageDigest.
 */
public class MyMessageDigest extends MyDigest {

    private MessageDigest md;
    private byte[] last;

    public MyDigest getInstance(String algorithm) throws Exception {
        MyMessageDigest d = new MyMessageDigest();
        d.md = MessageDigest.getInstance(algorithm);
        return d;
    }

    public void update(byte[] input) {
        md.update(input);
    }

    public byte[] digest() {
        last = md.digest();
        return last;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(md.getAlgorithm()).append(" <");
        for (int i = 0; last != null && i < last.length; i++) {
            // Writes two lowercase hex digits per byte; masking with 15 strips the sign extension,
            // so the byte -1 prints as "ff".
            sb.append(Character.forDigit((last[i] >> 4) & 15, 16)).append(Character.forDigit(last[i] & 15, 16));
        }
        return sb.append('>').toString();
    }
}
