/*
 * Hands out channels, connected on creation if asked, and takes them back for release.
 */
package com.welrator.channel;

import java.io.IOException;

public interface ChannelFactory {
    Channel getChannel(boolean connect) throws IOException, InterruptedException;
    public void releaseChannel(Channel channel);
}
