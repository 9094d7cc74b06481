package ice.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body stream of a Conn: first the bytes that were read past the headers, then the rest of
 * the socket's stream.
 */
class MyInputStream extends InputStream {
    private final InputStream in;
    private final byte[] buffer;
    private int pos;
    private final int end;

    MyInputStream(InputStream in, byte[] buffer, int pos, int len) {
        this.in = in;
        this.buffer = buffer;
        this.pos = pos;
        // end is exclusive: pos 10 and len 5 serve buffer[10..14].
        this.end = pos + len;
    }

    public int read() throws IOException {
        // & 0xFF returns byte 0xFF as 255, so it is not taken for end of stream (-1).
        return pos < end ? buffer[pos++] & 0xFF : in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (pos < end) {
            // One call never mixes buffered and socket bytes; it may return fewer than len.
            int n = Math.min(len, end - pos);
            System.arraycopy(buffer, pos, b, off, n);
            pos += n;
            return n;
        }
        return in.read(b, off, len);
    }

    public int available() throws IOException {
        // Unread buffered bytes plus what the socket stream reports.
        return (end - pos) + in.available();
    }
}
