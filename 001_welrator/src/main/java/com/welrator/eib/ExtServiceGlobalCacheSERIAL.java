/*
 * Serial port on a GlobalCache module, reached over TCP at the parent device's address on port
 * 4998 plus the module number. getChannel lazily creates one TcpChannel and connects it on
 * request. releaseChannel and control event 2 close that channel but keep the object, so a later
 * getChannel(true) reconnects the same instance.
 */
package com.welrator.eib;

import com.welrator.channel.Channel;
import com.welrator.channel.TcpChannel;
import com.welrator.globalcache.GCServiceSERIAL;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public class ExtServiceGlobalCacheSERIAL extends ExtServiceGlobalCache
{
    public ExtServiceGlobalCacheSERIAL( int module, String address )
    {
        super( "SERIAL", "RS232 on "+address, "", module, address );
        postInit();
    }
    
    public ExtServiceGlobalCacheSERIAL( GCServiceSERIAL gcService )
    {
        super( "SERIAL", gcService.getName(), gcService.getDescription(), gcService.getModule(), gcService.getAddress() );
        postInit();
    }
    
    protected InetAddress getInetAddress() { return ((ExtDeviceGlobalCache)getExtDevice()).getAddress(); }
    /**
     * Module 1 gives port 4999 and module 3 gives port 5001. A module of -4998 or lower gives a
     * port of 0 or less, which getChannel rejects.
     */
    protected int getPort() { return 4998 + getModule(); }
    public void onCtrl( long hint, int event, Object data)
    {
        super.onCtrl( hint, event, data );
        if ( event == 2 )
        {
            // onCtrl is not synchronized, so the field is read once into a local; the null check
            // and the close then act on the same object.
            Channel ch = channel;
            if ( ch != null && ch.isConnected() )
                ch.close();
        }
    }
    
    private transient TcpChannel channel = null;
    /**
     * The address and port are checked only when the channel is first created, so later changes to
     * the device address do not affect an existing channel. With connect false, the channel is
     * returned possibly unconnected. Connect failures are logged and rethrown unchanged.
     */
    public synchronized Channel getChannel( boolean connect) throws IOException, InterruptedException 
    { 
        if ( channel == null ) 
        { 
            if ( getRtLogDetails() >= 3 && getProject() != null )
                getProject().rtLog( getRtLogLevel(), this, "Create SerialChannel to GlobalCache device!" );
            InetAddress addr = getInetAddress();
            if ( addr == null )
            {
                // A threshold of 0 means this is logged at the default detail level and at any
                // higher one.
                if ( getRtLogDetails() >= 0 && getProject() != null )
                    getProject().rtLog( getRtLogLevel(), this, "GlobalCache Host IP Address is invalid!" );
                throw new UnknownHostException( "Remote Host Address is invalid!" );
            }
            if ( getPort() <= 0 )
            {
                if ( getRtLogDetails() >= 0 && getProject() != null )
                    getProject().rtLog( getRtLogLevel(), this, "GlobalCache Serial Port is invalid!" );
                throw new UnknownHostException( "Remote Host Port is invalid!" );
            }
            channel = new TcpChannel( new InetSocketAddress( addr, getPort() ) ); 
        }
        if ( connect )
        {
            try
            {
                channel.connect();
            }
            catch( IOException ioe )
            {
                if ( getRtLogDetails() >= 0 && getProject() != null )
                    getProject().rtLog( getRtLogLevel(), this, "GlobalCache Serial Port Channel connect failed! Msg:" + ioe.getMessage() );
                throw ioe;
            }
            catch( InterruptedException ie )
            {
                throw ie;
            }
        }
        return channel; 
    }
    /**
     * Closes the channel only when it is the cached instance and currently connected; any other
     * channel is ignored. The field is not cleared, so the next getChannel(true) calls connect on
     * the same TcpChannel.
     */
    public synchronized void releaseChannel( Channel channel )
    {
        if ( channel == null )
            return;
        if ( channel == this.channel && channel.isConnected() )
        {
            if ( getRtLogDetails() >= 3 && getProject() != null )
                getProject().rtLog( getRtLogLevel(), this, "Release SerialChannel to GlobalCache device!" );
            channel.close();
        }
    }
}
