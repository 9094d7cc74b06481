/*
 * Makes a new `TcpChannel` to one fixed address on each `getChannel` call, connecting it first
 * when asked. On release it closes channels that are connected. Channels are not pooled.
 */
package com.welrator.channel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

public class TcpChannelFactory implements ChannelFactory {
    
    private SocketAddress socketAddress;
    
    public TcpChannelFactory(SocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }
    
    public TcpChannelFactory(String host, int port) {
        // The address stays unresolved here, so each new channel resolves the host when it first
        // connects.
        this(InetSocketAddress.createUnresolved(host, port));
    }
    
    public Channel getChannel(boolean connect) throws IOException, InterruptedException {
        TcpChannel channel = new TcpChannel(socketAddress);
        if (connect) {
            channel.connect();
        }
        return channel;
    }
    
    public void releaseChannel(Channel channel) {
        // A null channel is ignored, and an unconnected channel is left as it is.
        if (channel == null) {
            return;
        }
        if (channel.isConnected()) {
            channel.close();
        }
    }
}
