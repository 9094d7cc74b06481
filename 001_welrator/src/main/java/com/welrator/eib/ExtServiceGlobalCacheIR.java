/*
 * Infrared service on a GlobalCache module. getChannel lazily creates a single inner IrChannel and
 * keeps reusing it; releaseChannel leaves it in place. The channel holds no connection of its own:
 * each send or stop gets a GC100Cmd connection for the parent device's address and passes this
 * service's address string as the target. It hands the connection back in a finally block. This is
 * why the channel reports itself as always connected and why connect and close do nothing.
 */
package com.welrator.eib;

import com.welrator.channel.Channel;
import com.welrator.globalcache.GC100Cmd;
import com.welrator.globalcache.GCServiceIR;
import com.welrator.ir.IrCmd;
import com.welrator.ir.IrCmdVariant;
import com.welrator.ir.IrNotifier;
import com.welrator.ir.spi.IrChannelHelper;

import java.io.IOException;

public class ExtServiceGlobalCacheIR extends ExtServiceGlobalCache
{
    public ExtServiceGlobalCacheIR( int module, String address )
    {
        super( "IR", "IR on "+address, "", module, address );
        postInit();
    }
    
    public ExtServiceGlobalCacheIR( GCServiceIR gcService )
    {
        super( "IR", gcService.getName(), gcService.getDescription(), gcService.getModule(), gcService.getAddress() );
        postInit();
    }

    /**
     * Transient and created on demand, with at most one per service instance.
     */
    private transient IrChannel channel = null;
    /**
     * The connect flag is ignored because the channel connects per operation. Creation is logged
     * only at detail level 3 or higher when a project is present.
     */
    public synchronized Channel getChannel( boolean connect)
    {
        if ( channel == null )
        {
            if ( getRtLogDetails() >= 3 && getProject() != null )
                getProject().rtLog( getRtLogLevel(), this, "Create IrChannel to GlobalCache device!" );
            channel = new IrChannel(); 
        }
        return channel; 
    }

    public void releaseChannel( Channel channel )
    {
    }
    
    /**
     * Inner class, so its methods reach the outer service's getExtDevice, getAddress and log
     * settings.
     */
    private class IrChannel extends IrChannelHelper
    {
        public IrChannel()
        {
        }
        /**
         * Requires the parent device to be an ExtDeviceGlobalCache. A null connection is logged
         * and turned into an IOException. The finally block passes gc100 to releaseConnection on
         * every path, including when it is still null. Being synchronized, this and stopIr run one
         * at a time on this channel.
         */
        public synchronized void sendIr( IrCmd cmd, IrCmdVariant variant, int retransmit ) throws IOException 
        {
            GC100Cmd gc100 = null;
            try
            {
                gc100 = GC100Cmd.getConnection( ((ExtDeviceGlobalCache)getExtDevice()).getAddress(), false );
                if ( gc100 == null )
                {
                    if ( getRtLogDetails() >= 3 && getProject() != null )
                        getProject().rtLog( getRtLogLevel(), ExtServiceGlobalCacheIR.this, "Cannot connect IrChannel to GlobalCache device! SendIr failed!" );
                    throw new IOException( "CannotConnect!" );
                }
                gc100.sendIr( getAddress(), false, cmd, variant, retransmit );
            }
            catch( InterruptedException ie )
            {
            }
            finally
            {
                GC100Cmd.releaseConnection( gc100 );
            }
        }
        
        /**
         * Same connect, check and release pattern as sendIr, but it stops output on this service's
         * address.
         */
        public synchronized void stopIr() throws IOException 
                {
            GC100Cmd gc100 = null;
            try
            {
                gc100 = GC100Cmd.getConnection( ((ExtDeviceGlobalCache)getExtDevice()).getAddress(), false );
                if ( gc100 == null )
                {
                    if ( getRtLogDetails() >= 3 && getProject() != null )
                        getProject().rtLog( getRtLogLevel(), ExtServiceGlobalCacheIR.this, "Cannot connect IrChannel to GlobalCache device! StopIr failed!" );
                    throw new IOException( "CannotConnect!" );
                }
                gc100.stopIr( getAddress() );
            }
            catch( InterruptedException ie )
            {
            }
            finally
            {
                GC100Cmd.releaseConnection( gc100 );
            }
        }
        
        /**
         * Unlike the plain sendIr, this notifier variant is not synchronized, so it can run at the
         * same time as other calls on this channel. Progress is reported through the notifier
         * passed to GC100Cmd.
         */
        public void sendIr( IrCmd cmd, IrCmdVariant variant, int retransmit, IrNotifier notifier ) throws IOException 
        {
            GC100Cmd gc100 = null;
            try
            {
                gc100 = GC100Cmd.getConnection( ((ExtDeviceGlobalCache)getExtDevice()).getAddress(), false );
                if ( gc100 == null )
                {
                    if ( getRtLogDetails() >= 3 && getProject() != null )
                        getProject().rtLog( getRtLogLevel(), ExtServiceGlobalCacheIR.this, "Cannot connect IrChannel to GlobalCache device! SendIr failed!" );
                    throw new IOException( "CannotConnect!" );
                }
                gc100.sendIr( getAddress(), cmd, variant, retransmit, notifier );
            }
            finally
            {
                GC100Cmd.releaseConnection( gc100 );
            }
        }

        /**
         * Both timeouts are passed to GC100Cmd unchanged, and the connection stays held until that
         * call returns.
         */
        public void sendIrDelayed( int beforeSendTimeout, IrCmd cmd, IrCmdVariant variant, int retransmit, IrNotifier notifier, int afterSendTimeout ) throws IOException
        {
            GC100Cmd gc100 = null;
            try
            {
                gc100 = GC100Cmd.getConnection( ((ExtDeviceGlobalCache)getExtDevice()).getAddress(), false );
                if ( gc100 == null )
                {
                    if ( getRtLogDetails() >= 3 && getProject() != null )
                        getProject().rtLog( getRtLogLevel(), ExtServiceGlobalCacheIR.this, "Cannot connect IrChannel to GlobalCache device! SendIr failed!" );
                    throw new IOException( "CannotConnect!" );
                }
                gc100.sendIrDelayed( beforeSendTimeout, getAddress(), cmd, variant, retransmit, notifier, afterSendTimeout );
            }
            finally
            {
                GC100Cmd.releaseConnection( gc100 );
            }
        }
        
        public void stopIr( IrNotifier notifier ) throws IOException
        {
            throw new NullPointerException( "Not Implemented Yet!" );
        }

        /**
         * Always reports true, because each operation opens its own connection on demand.
         */
        public boolean isConnected() { return true; }
        public synchronized void connect() throws IOException {}
        public synchronized void close() {}
    }
}
