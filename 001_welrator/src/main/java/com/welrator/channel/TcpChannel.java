/*
 * Wraps a TCP `Socket` as a `Channel` that is both input and output. `connect` creates the socket
 * lazily, or replaces it once it is closed. `close` drops the socket and both cached streams, so a
 * later `connect` starts afresh. The streams are fetched on first request and cached until
 * `close`. The methods that touch this state are synchronized on the instance.
 */
package com.welrator.channel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class TcpChannel implements Channel {
    
    protected Socket socket = null;
    protected SocketAddress address;
    protected InputStream in = null;
    protected OutputStream out = null;
    
    public TcpChannel(SocketAddress address) {
        this.address = address;
    }
    
    public boolean isInput() {
        return true;
    }
    
    public boolean isOutput() {
        return true;
    }
    
    public synchronized boolean isConnected() {
        return (socket == null) ? false : socket.isConnected();
    }
    
    public synchronized void connect() throws IOException, InterruptedException {
        if (socket == null) {
            socket = new Socket();
        }
        else if (socket.isClosed()) {
            close();
            socket = new Socket();
        }
        
        // An already-connected socket is kept as it is, without setting its options again.
        if (socket.isConnected()) {
            return;
        }
        
        try {
            socket.setKeepAlive(true);
            socket.setReuseAddress(true);
            socket.setTcpNoDelay(true);
            
            // An unresolved address, such as the one built by `TcpChannelFactory`'s host-and-port
            // constructor, is rebuilt here, which resolves the host name now. The resolved address
            // replaces the field, so later reconnects reuse it.
            if ((address instanceof InetSocketAddress)
                    && ((InetSocketAddress) address).isUnresolved()) {
                address = new InetSocketAddress(
                        ((InetSocketAddress) address).getHostName(),
                        ((InetSocketAddress) address).getPort()
                        );
            }
            
            // Connecting may take up to 10 seconds. After that, each blocking read waits at most 1
            // second before it throws `SocketTimeoutException`.
            socket.connect(address, 10000);
            socket.setSoTimeout(1000);
        } catch (IOException ioe) {
            // After a failed connect the socket is dropped, so `isConnected` reports false and the
            // next `connect` starts with a fresh socket.
            close();
            throw ioe;
        }
    }
    
    public synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        in = null;
        out = null;
        socket = null;
    }
    
    public synchronized InputStream getInputStream() throws IOException {
        if (isConnected()) {
            if (in == null) {
                // The output stream is always obtained before the input stream.
                if (out == null) {
                    getOutputStream();
                }
                in = socket.getInputStream();
            }
            return in;
        }
        throw new IOException("Not Connected!");
    }
    
    public synchronized OutputStream getOutputStream() throws IOException {
        if (isConnected()) {
            if (out == null) {
                out = socket.getOutputStream();
            }
            return out;
        }
        throw new IOException("Not Connected!");
    }
}
