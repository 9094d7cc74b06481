/*
 * Reads an HTTP response from a socket. getInputStream writes the request through the
 * HttpURLConnection, then parses the status line and headers out of a growing byte buffer. It
 * wraps any body bytes already buffered in a CachedInputStream, which later calls moreData to pull
 * more, either as plain reads counted against Content-length or as one decoded chunk at a time
 * through readChunk, parseChunkSize, readMore and compactBuffer, which share buf, chunkStart and
 * chunkEnd. getInputStream must run before moreData, since it creates cachedStream. Each instance
 * takes a ConnectionManager slot when built; close, disconnect and finalize give it back at most
 * once, guarded by countLock and counted.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;

/**
 * Connection over a plain socket.
 * Reads the HTTP status line and headers from the socket and hands the body,
 * plain or chunked, to a CachedInputStream that pulls more data as needed.
 */
class BasicConnection implements Connection {

    private Socket socket;
    private InputStream in;
    private OutputStream outputStream;

    //read buffer
    private byte[] buf = new byte[8192];
    //current parse position in buf
    private int pos;
    //end of the valid data in buf
    private int end;
    //start of the line being parsed
    private int lineStart;
    //0 status line, 1 headers, 2 body
    private int parseState;
    //skip the line terminator before the next line
    private boolean skipLineEnd = false;

    /**
     * Set on every getInputStream call; status and header lines are handed to it for parsing.
     */
    private HttpURLConnection httpConnection;
    /**
     * Created once; later getInputStream calls return it without writing the request again.
     */
    private CachedInputStream cachedStream;
    private CacheManager cacheMgr;
    /**
     * Set when a Transfer-Encoding: chunked header is found, and it picks the body path in
     * moreData.
     */
    private boolean chunked;
    private boolean open = true;
    /**
     * In chunked mode, buf[chunkStart, chunkEnd) holds the data not yet decoded, with chunkStart
     * at the next chunk-size line.
     */
    private int chunkStart;
    private int chunkEnd;
    /**
     * Set by parseChunkSize on a size line it cannot use; it ends the loop in readChunk.
     */
    private boolean error;
    private boolean chunkDone = false;
    /**
     * Set once a zero-size chunk is parsed; readChunk returns null from then on.
     */
    private boolean endOfBody = false;
    private boolean connected;
    /**
     * Whether this connection is counted in the ConnectionManager.
     */
    private boolean counted = false;
    /**
     * Guards counted so the slot is released only once across close, disconnect and finalize.
     */
    private Object countLock = new Object();
    private Object monitor = new Object();

    /**
     * Guards the reads in readMore.
     */
    private Object readLock = new Object();

    /**
     * Bytes buf[0, pos) kept when the status line fails to parse; when it is non-null, a later
     * header failure makes the raw data the body.
     */
    private byte[] pendingStatus;
    private byte[] pendingHeader;
    //true after a 1xx status line, until its headers end
    private boolean continueResponse = false;
    private boolean discarding = false;

    /**
     * Stays 0 when the header is missing or cannot be parsed.
     */
    private int contentLength;
    /**
     * Body bytes counted in plain mode, starting with the bytes that arrived along with the
     * headers.
     */
    private int bytesRead;

    BasicConnection(CacheManager cacheMgr, Socket socket) {
        // The slot is taken first, and counted records it so that exactly one release follows.
        ConnectionManager.acquireConnection();
        counted = true;
        this.cacheMgr = cacheMgr;
        this.socket = socket;
        try {
            in = this.socket.getInputStream();
            outputStream = this.socket.getOutputStream();
        } catch (IOException ie) {
            // Stream failures propagate as the original IOException, though no throws clause is
            // declared.
            throw sneakyThrow(ie);
        }
        connected = true;
    }

    public void close() throws IOException {
        connected = false;
        synchronized (countLock) {
            if (counted) {
                counted = false;
                ConnectionManager.releaseConnection();
            }
        }
        socket.close();
    }

    /**
     * Gives the slot back if neither close nor disconnect already did.
     */
    public void finalize() {
        synchronized (countLock) {
            if (counted) {
                counted = false;
                ConnectionManager.releaseConnection();
            }
        }
    }

    void disconnect(HttpURLConnection huc2) {
        synchronized (countLock) {
            if (counted) {
                counted = false;
                ConnectionManager.releaseConnection();
            }
        }
        try {
            socket.close();
            connected = false;
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns true after pushing bytes into cachedStream and false at the end of the body; each
     * call does one read.
     */
    public boolean moreData() throws IOException {
        if (!chunked) {
            byte[] buff = new byte[4096];
            int amtRead;
            try {
                // The length check only starts once some bytes are counted. Example:
                // Content-length 1000, 600 bytes buffered with the headers, a read of 400 makes
                // bytesRead 1000, and the next call closes the socket and returns false.
                if (bytesRead > 0) {
                    if (bytesRead == contentLength) {
                        disconnect(null);
                        return false;
                    }
                }
                amtRead = in.read(buff, 0, 4096);
                bytesRead += amtRead;
            } catch (Exception ex) {
                // Any read failure closes the socket and ends the body.
                disconnect(null);
                return false;
            }
            if (amtRead != -1) {
                cachedStream.pushData(buff, 0, amtRead);
                return true;
            } else {
                return false;
            }
        }
        // Each chunked call pushes exactly one decoded chunk.
        byte[] chunkData = readChunk();
        if (chunkData != null) {
            cachedStream.pushData(chunkData, 0, chunkData.length);
            return true;
        }
        return false;
    }

    /**
     * Set up an HttpURLConnection inputstream that will react to data as the socket is read.
     */
    InputStream getInputStream(HttpURLConnection huc) {
        httpConnection = huc;
        if (cachedStream != null) {
            return cachedStream;
        }
        // The request goes out only on the first call, since later calls return at the check
        // above.
        huc.writeRequest(outputStream);
        while (parseState != 2) {
            // A full buffer shifts the unfinished line at lineStart to the front. Example:
            // lineStart 8000 moves 192 bytes, leaving pos and end at 192. With lineStart 0 nothing
            // is freed, the read gets no room, returns 0, and the method returns null.
            if (pos == buf.length) {
                System.arraycopy(buf, lineStart, buf, 0, pos - lineStart);
                pos = buf.length - lineStart;
                lineStart = 0;
                end = pos;
            }
            int read = 0;
            try {
                if (connected) {
                    read = in.read(buf, end, buf.length - end);
                }
            } catch (IOException e) {
                return null;
            }
            // End of stream or a closed connection before the headers end gives null.
            if (read <= 0) {
                return null;
            }
            end += read;
            while (pos < end && parseState != 2) {
                // Consumes the CR and/or LF ending the previous line; if the data stops in
                // between, the flag stays set and the next read continues.
                if (skipLineEnd) {
                    if (buf[pos] == '\r') {
                        pos++;
                        // skip the carriage return
                    }
                    if (pos < end && buf[pos] == '\n') {
                        pos++;
                        // skip the newline
                    }
                    if (pos < end) {
                        skipLineEnd = false;
                    } else {
                        continue;
                    }
                }
                switch (parseState) {
                    case 0:
                        try {
                            // A failure is already handled inside readStatusLine, which moved on
                            // to state 1 and saved pendingStatus.
                            readStatusLine();
                        } catch (ProtocolException pe) {
                        }
                        continue;
                    case 1:
                        try {
                            parseHeaderLine();
                            continue;
                        } catch (ProtocolException pe) {
                            // A header failure after an unusable status line turns everything
                            // buffered from 0 to end into an uncached HTML body; after a good
                            // status line, parsing simply goes on.
                            if (pendingStatus != null) {
                                // no valid status line: hand the raw data on as an uncached HTML body
                                httpConnection.parseHeaderLine("Cache-Control:no-cache");
                                httpConnection.parseHeaderLine("Content-Type:text/html");
                                cachedStream = new CachedInputStream(huc, cacheMgr, this, buf, 0, end);
                                return cachedStream;
                            }
                        }
                        break;
                }
            }
        }
        //headers are read, now set up the body stream.
        String lengthStr = huc.getHeaderField("Content-length");
        if (lengthStr != null) {
            try {
                contentLength = Integer.parseInt(lengthStr);
            } catch (Exception e) {
                System.out.println("Debug : basicconnection " + e);
            }
        }

        int index = 0;
        String headerKey = "";
        String headerValue;
        byte[] cached = null;
        // Header keys are scanned by index until they run out or chunked encoding is found; the
        // first chunk is then decoded from the bytes already buffered at pos.
        while (headerKey != null && !chunked) {
            headerKey = huc.getHeaderFieldKey(index);
            if (headerKey != null) {
                if (headerKey.equalsIgnoreCase("Transfer-Encoding")) {
                    headerValue = huc.getHeaderField(index);
                    if (headerValue != null) {
                        if (headerValue.equalsIgnoreCase("chunked")) {
                            chunked = true;
                            chunkStart = pos;
                            chunkEnd = end;
                            cached = readChunk();
                        }
                    }
                }
            }
            index++;
        }
        // The body bytes that followed the headers in buf become the stream's initial content.
        if (!chunked) {
            bytesRead = end - pos;
            cachedStream =
                    new CachedInputStream(huc, cacheMgr, this, buf, pos, end - pos);
        } else {
            // In chunked mode the initial content is the first decoded chunk, or nothing if no
            // complete chunk was buffered.
            int cacheSize = 0;
            if (cached != null) {
                cacheSize = cached.length;
            }
            cachedStream =
                    new CachedInputStream(huc, cacheMgr, this, cached, 0, cacheSize);
        }
        return cachedStream;
    }

    /**
     * Repeats parseChunkSize over buf[chunkStart, chunkEnd) and reads more until a whole chunk is
     * buffered, then returns a copy of its data; it returns null at the end of the body, on an
     * error or at end of stream.
     */
    private synchronized byte[] readChunk() {
        if (!chunked) {
            return null;
        }
        if (endOfBody) {
            return null;
        }
        error = false;
        chunkDone = false;
        int[] parts = new int[2];
        while (!chunkDone && !error) {
            int index = parseChunkSize(chunkStart, chunkEnd, parts);
            if (endOfBody) {
                return null;
            }
            // A complete chunk: buf[parts[0], parts[1]) is copied, and chunkStart skips the CRLF
            // after the data.
            if (index > 0 || (index == 0 && chunkDone)) {
                byte[] chunk = new byte[parts[1] - parts[0]];
                System.arraycopy(buf, parts[0], chunk, 0, parts[1] - parts[0]);
                chunkStart = parts[1];
                // Makes sure the CRLF after the chunk is buffered before skipping 2 bytes.
                if (chunkEnd - chunkStart < 2) {
                    readMore(16000);
                }
                chunkStart += 2;
                return chunk;
            } else if (index == 0 && !error && !chunkDone) {
                if (chunkStart != chunkEnd) {
                    compactBuffer();
                    if (readMore(500) == -1) {
                        return null;
                    }
                } else {
                    buf = new byte[4096];
                    int amtRead = -1;
                    try {
                        amtRead = in.read(buf, 0, 4096);
                        chunkEnd = amtRead;
                        chunkStart = 0;
                    } catch (IOException ie) {
                    }
                    if (amtRead == -1) {
                        return null;
                    }
                }
            }
            // A negative index is the count of data bytes still missing; at most that many are
            // read, limited to the free space.
            if (index < 0) {
                int wanted = -index;
                if (chunkEnd == buf.length) {
                    compactBuffer();
                }
                // grow the buffer only as the chunk data actually arrives
                int amtRead = readMore(Math.min(wanted, buf.length - chunkEnd));
                if (amtRead == -1) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Doubles the buffer until amountToRead fits after chunkEnd, then reads once. It returns the
     * count read, or -1 on end of stream, an IOException or an interrupt.
     */
    private int readMore(int amountToRead) {
        int amtRead = -1;
        synchronized (readLock) {
            while (amountToRead > buf.length - chunkEnd) {
                compactBuffer();
            }
            try {
                amtRead = in.read(buf, chunkEnd, amountToRead);
                if (amtRead != -1) {
                    chunkEnd += amtRead;
                }
            } catch (IOException ie) {
            }
            if (Thread.currentThread().isInterrupted()) {
                return -1;
            }
            return amtRead;
        }
    }

    /**
     * Doubles the buffer and moves the window to offset 0, so parts computed earlier no longer
     * apply and parsing restarts from chunkStart.
     */
    private void compactBuffer() {
        byte[] newBuf = new byte[buf.length * 2];
        System.arraycopy(buf, chunkStart, newBuf, 0, (chunkEnd - chunkStart));
        buf = newBuf;
        chunkEnd = chunkEnd - chunkStart;
        chunkStart = 0;
    }

    /**
     * Finds the CRLF ending the size line in [start, end) and sets parts to the data bounds. It
     * returns 0 for an incomplete line or an error, a negative count of missing bytes, or a
     * positive count of bytes buffered beyond the chunk.
     */
    private synchronized int parseChunkSize(int start, int end, int[] parts) {
        int index = start;
        boolean noNewLine = true;
        // A single byte cannot hold a size line and its CRLF.
        if (start == end - 1) {
            return 0;
        }
        if (end > buf.length) {
            error = true;
            return 0;
        }
        while (noNewLine && index < buf.length - 1 && index < end - 1) {
            if (buf[index] == '\r' && buf[index + 1] == '\n') {
                noNewLine = false;
            } else {
                index++;
            }
        }
        if (noNewLine) {
            // Fewer than 8 bytes with no CRLF means wait for more; anything longer is flagged as
            // an error.
            if ((end - start) < 8) {
                // if there is not sufficient data, return 0
                return 0;
            }
            // Chunk size line too big.
            error = true;
            return 0;
        }
        int lineLength = index + 2 - start;
        parts[0] = index + 2;
        int cSize;
        String hexChunkSize =
                new String(buf, start, index - start).trim();
        try {
            cSize = Integer.valueOf(hexChunkSize, 16).intValue();
        } catch (Exception e) {
            // an unparsable size is taken as the last chunk
            cSize = 0;

        }
        if (cSize < 0 || cSize > Integer.MAX_VALUE - (index + 2)) {
            // a chunk size that cannot describe a buffer
            error = true;
            return 0;
        }
        if (cSize == 0) {
            endOfBody = true;
        }
        parts[1] = index + 2 + cSize;
        // Example: "1a\r\n" at start 0 gives index 2, lineLength 4, cSize 26, parts 4..30. With
        // end 20, overFlow is 16 and needed is -10; with end 30, needed is 0 and chunkDone is set.
        int overFlow = end - (start + lineLength);
        // bytes buffered beyond the chunk body, negative when more must be read
        int needed = -1 * (cSize - overFlow);
        if (needed == 0) {
            chunkDone = true;
        }
        // While chunkStart is at or before end, the right side is at most 0, so needed is
        // returned.
        if (cSize + index > chunkStart - end) {
            return needed;
        }
        int endOfChunk = 0;
        // return the start of the next chunk
        endOfChunk = start + cSize + lineLength;
        return endOfChunk;
    }

    /**
     * Scans to the first CR or LF; without one it waits for more data with the state unchanged.
     * Success moves on to headers, and a 100 status is flagged so its blank line goes back to
     * state 0.
     */
    private void readStatusLine() throws ProtocolException {
        while (pos < end && !(buf[pos] == '\n' || buf[pos] == '\r')) {
            pos++;
        }
        if (pos < end) {
            try {
                String statusStr = new String(buf, lineStart, pos - lineStart);
                httpConnection.parseStatusLine(statusStr);
                if (isContinueStatus(statusStr)) {
                    continueResponse = true;
                }
            } catch (ProtocolException pe) {
                // simply not a valid status line
                pendingStatus = new byte[pos];
                System.arraycopy(buf, 0, pendingStatus, 0, pos);
                lineStart = pos;
                skipLineEnd = true;
                parseState = 1;
                throw new ProtocolException("Status line parse failed.");
            }
            lineStart = pos;
            skipLineEnd = true;
            parseState = 1;
        }
    }

    /**
     * Looks only for the digits 100 in a line of at least 10 characters. For "HTTP/1.1 100
     * Continue", the '1' at 5 is not followed by "00", so scanning jumps to 8 and finds "100" at
     * 9.
     */
    private boolean isContinueStatus(String status) {
        if (status.length() < 10) {
            return false;
        }
        int len = status.length();
        for (int i = 0; i < len - 2; i++) {
            if (status.charAt(i) == '1') {
                if (status.charAt(i + 1) == '0' &&
                        status.charAt(i + 2) == '0') {
                    return true;
                }
                i += 2;
            }
        }
        return false;
    }

    /**
     * Advances pos over one logical header line. An LF followed by space or tab continues the
     * line; an LF followed by CR or LF is the blank line ending the headers, which moves to body
     * state, or back to the status line after a 100 response.
     */
    private void parseHeaderLine() throws ProtocolException {
        boolean foundLineFeed = false;
        while (pos < end) {
            byte temp = buf[pos];
            if (foundLineFeed) {
                if (temp == ' ' || temp == '\t') {
                    foundLineFeed = false;
                } else if (temp == '\r') {
                    pos += 2;
                    parseState = 2;
                    if (continueResponse) {
                        parseState = 0;
                        continueResponse = false;
                    }
                    break;
                } else if (temp == '\n') {
                    pos++;
                    parseState = 2;
                    if (continueResponse) {
                        parseState = 0;
                        continueResponse = false;
                    }
                    break;
                } else {
                    // Any other byte starts the next header, so pos steps back onto the LF, which
                    // is excluded from this line and skipped next time.
                    pos--;
                    break;
                }
            }
            if (buf[pos] == '\n') {
                foundLineFeed = true;
            }
            pos++;
            // With one byte left, more is read so that the look-ahead after an LF can see the next
            // byte; a full buffer reads nothing.
            if (pos == end - 1) {
                int amtRead = -1;
                try {
                    amtRead = in.read(buf, end, buf.length - end);
                } catch (IOException e) {
                }
                if (amtRead > 0) {
                    end += amtRead;
                }
            }
        }
        // we have a line of data in buf, delimited by lineStart and pos.
        if (pos <= end) {
            String fullHeader = new String(buf, lineStart, pos - lineStart);
            // The rejected line is saved, and the exception lets getInputStream decide whether the
            // response becomes a raw body.
            if (!httpConnection.parseHeaderLine(fullHeader)) {
                pendingHeader = new byte[pos - lineStart];
                System.arraycopy(buf, lineStart, pendingHeader, 0, pos - lineStart);
                lineStart = pos;
                if (parseState == 2) {
                    skipLineEnd = false;
                } else {
                    skipLineEnd = true;
                }
                throw new ProtocolException("Header line parse failed.");
            }
            lineStart = pos;
            if (parseState == 2) {
                skipLineEnd = false;
            } else {
                skipLineEnd = true;
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original checked exception passes unchanged; the return type
        // only lets callers write throw, and the method never returns.
        throw (T) thrown;
    }

}
