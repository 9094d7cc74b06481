/*
 * Base service attached to an external device, holding a type, a name, a description, an object id
 * and runtime-log settings. Subclasses override getChannel, releaseChannel, getProperties and
 * onCtrl. The base getChannel always throws IOException, so only subclasses that override it can
 * supply a channel.
 */
package com.welrator.eib;

import com.welrator.channel.Channel;
import com.welrator.channel.ChannelFactory;

import java.io.IOException;

public class ExtService extends EibObj implements CtrlIface, ChannelFactory, RtLogSrc 
{
    protected String type;
    protected String name;
    protected String descr; 
    /**
     * Takes an explicit numeric id; the three-argument constructor below generates one with
     * ObjId.genId() instead.
     */
    public ExtService( int id, String type, String name, String descr )
    {
        super( new ObjId( id ) );
        this.type  = type;
        this.name  = name;
        this.descr = descr;
        postInit();
    }
    public ExtService( String type, String name, String descr )
    {
        super( ObjId.genId() );
        this.type  = type;
        this.name  = name;
        this.descr = descr;
        postInit();
    }
    protected com.welrator.eib.EibContainer[] getContainers() { return null; }

    public String getType() { return type; }
    public String getName() { return name; }
    public String getDescr() { return descr; }
    /**
     * Each setter stores the value before calling notify, with code 1 for the name and 2 for the
     * description, so listeners read the new value.
     */
    public void setName( String name ) { this.name = name; notify( 1 ); }
    public void setDescr( String descr ) { this.descr = descr;notify( 2 ); }
    
    /**
     * Type "IR" and name "Hall" give IR[ 'Hall' ].
     */
    public String getDisplayName() { return getType()+"[ '" + getName() + "' ]";  }
    
    /**
     * Assumes the parent is an ExtDevice; any other parent causes a ClassCastException.
     */
    public ExtDevice getExtDevice() { return (ExtDevice)getParent(); }
    public Channel getChannel( boolean connect) throws IOException, InterruptedException 
    { 
    	throw new IOException( "BUG! This is Service without channel!");
    }
    public void releaseChannel( Channel channel ) {}
    public PropertyIface[] getProperties() { return null; }
    protected void onRemove() {}
    public void onCtrl(long hint, int event, Object data) {}
    public boolean onIdle() { return false; }

    // --- RtLogSrc ---
    protected int rtLogLevel = 0;
    /**
     * Both log settings start at 0. Subclasses compare the detail level against thresholds such as
     * 3 before logging.
     */
    protected int rtLogDetails = 0;
    public String getRtLogSrcName() { return getDisplayName(); }
    public int getRtLogLevel() { return rtLogLevel; }
    public void setRtLogLevel( int level ) { rtLogLevel = level; }
    public int getRtLogDetails() { return rtLogDetails; }
    public void setRtLogDetails( int level ) { rtLogDetails = level; }
    public String getRtLogFormatter() { return null; }
    public void setRtLogFormatter( String formatter ) { }
    // --- RtLogSrc ---   
}
