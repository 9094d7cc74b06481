/*
 * Produces a multipart/form-data body as an InputStream. An internal buffer is refilled one part
 * at a time. appendData and addFile queue name and value pairs. addFile also records the name, and
 * read then opens the value as a path with FileInputStream and streams its bytes after a header.
 * Each read returns buffered bytes first, then file bytes, and only when both run out builds the
 * next chunk and calls read again to deliver it. contentType gives the header value with the same
 * fixed boundary.
 */
package ice.pilots.html4;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streams a multipart/form-data body lazily. state 0 means the opening boundary is not yet sent, 1
 * means parts are in progress, and 2 means the body is finished. Parts are taken from the front of
 * names and values in the order they were added. Each encoded header must fit in the 8192-byte
 * buffer; the buffer grows to hold a longer text part.
 */
class MultipartEncoder extends InputStream {
    private boolean started = false;
    private java.util.Vector names = new java.util.Vector();
    private java.util.Vector values = new java.util.Vector();
    private java.util.Vector fileNames = new java.util.Vector();
    /**
     * Static, so every instance and contentType share this one boundary.
     */
    private static String boundary = "AaB03x";
    private byte[] singleByte = new byte[1];
    /**
     * Pending bytes lie between bufferPos and bufferLen. Both are reset to 0 once drained, so each
     * new chunk is copied in at 0.
     */
    private byte[] buffer;
    private int bufferPos, bufferLen;
    private int state = 0;
    private InputStream fileStream;

    MultipartEncoder() {
        buffer = new byte[8192];
    }

    synchronized void appendData(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        names.addElement(name);
        values.addElement(value);
    }

    /**
     * The value is a file path. read treats a queued part as a file when its name appears in
     * fileNames.
     */
    synchronized void addFile(String name, String fileName) {
        if (name == null || fileName == null) {
            return;
        }
        names.addElement(name);
        values.addElement(fileName);
        fileNames.addElement(name);
    }

    public int read() throws IOException {
        if (read(singleByte) == -1) {
            return -1;
        }
        return singleByte[0] & 0xff;
        }

    /**
     * Returns at most b.length bytes. Example: 10 pending bytes and a 4-byte b give reads of 4, 4
     * and then 2, after which the buffer resets.
     */
    public int read(byte[] b) throws IOException {   
        if (bufferPos < bufferLen) {
            if (bufferLen - bufferPos > b.length) {
                System.arraycopy(buffer,bufferPos,b,0,b.length);
                bufferPos += b.length;
                return b.length;
            } else {
        	System.arraycopy(buffer,bufferPos,b,0,bufferLen - bufferPos);
                int ret = bufferLen - bufferPos;
                bufferPos = bufferLen = 0;
                return ret;
            }
        } 
        if (state == 2) {
            return -1;
        }
        // When the file runs out it is closed and a separator is queued. The separator is an
        // ordinary boundary line if parts remain and the closing "--" form if none do.
        if (fileStream != null) {
            int ret = fileStream.read(b);
            if (ret != -1) {
                return ret;
            }
            fileStream.close();
            fileStream = null;
            byte[] tail = null;
            if (names.size() != 0) {
                tail = ("\r\n--" + boundary + "\r\n").getBytes();
            } else {
                tail = ("\r\n--" + boundary + "--\r\n").getBytes();
            }
            System.arraycopy(tail,0,buffer,0,tail.length);
            bufferLen = tail.length;
            return read(b);
        }

        if (state == 0) {
            byte[] bytes = boundaryLine().toString().getBytes();
            System.arraycopy(bytes,0,buffer,0,bytes.length);
            bufferLen = bytes.length;
            state = 1;
            return read(b);
        }
        // Queue empty after the last part: state 2 makes every later read return -1.
        if (names.size() == 0) {
            state = 2;
            return -1;
        }
        String name = (String)names.elementAt(0);
        String value = (String)values.elementAt(0);
        if (fileNames.contains(name)) {
            StringBuffer hbuf = new StringBuffer();
            fileStream = fileHeader(name,value,hbuf);
            byte[] bytes = hbuf.toString().getBytes();
            System.arraycopy(bytes,0,buffer,0,bytes.length);
            bufferLen = bytes.length;
            names.removeElementAt(0);
            values.removeElementAt(0);
            return read(b);
        } else {
            StringBuffer tbuf = textPart(name,value);
            byte[] bytes = tbuf.toString().getBytes();
            // A text part longer than the buffer makes it grow.
            if (bytes.length > buffer.length) {
                buffer = new byte[bytes.length];
            }
            System.arraycopy(bytes,0,buffer,0,bytes.length);
            bufferLen = bytes.length;
            names.removeElementAt(0);
            values.removeElementAt(0);
            return read(b);
        }
    }

    private StringBuffer textPart(String name, String value) {
        StringBuffer buf = new StringBuffer();
        buf.append("content-disposition: form-data; name=\"" + name + "\"");
        buf.append("\r\n");
        buf.append("\r\n");
        buf.append(value);
        buf.append("\r\n");
        buf.append("--" + boundary);
        if (names.size() == 1) {  // this is the last part
            buf.append("--");
        }
        buf.append("\r\n");
        return buf;
    }

    /**
     * FileInputStream throws an IOException if the file cannot be opened, and the exception passes
     * out of read.
     */
    private InputStream fileHeader(String paramName, String fileName, StringBuffer buf) throws IOException {
        buf.append("content-disposition: form-data; name=\"" + paramName + "\";" + " filename=\"" + fileName  + "\"");
        buf.append("\r\n");
        buf.append("Content-Type: application/octet-stream");
        buf.append("\r\n");
        buf.append("\r\n");
        return new FileInputStream(fileName);
    }

    private StringBuffer boundaryLine() {
        StringBuffer buf = new StringBuffer();
        buf.append("--" + boundary);
        buf.append( "\r\n" );
        return buf;
    }

    String contentType() {
        return new String("multipart/form-data; boundary=" + boundary);
    }
}
