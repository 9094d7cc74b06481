/*
 * Describes a stream connection: callers check its direction flags, connect it, take its input and
 * output streams, then close it.
 */
package com.welrator.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Channel {
    boolean isInput();
    boolean isOutput();
    boolean isConnected();
    
    void connect() throws IOException, InterruptedException;
    void close();
    
    InputStream getInputStream() throws IOException;
    OutputStream getOutputStream() throws IOException;
}
