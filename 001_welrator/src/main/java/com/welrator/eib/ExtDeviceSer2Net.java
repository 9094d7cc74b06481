/*
 * Wraps a network serial-port device as an ExtDevice and fills it with one service per serial
 * port. A device is built either from a discovered S2NHost, which supplies the name, address and
 * port services, or from a model name, which picks a fixed address and four fixed ports. The
 * address then drives the reported model, the address text and whether editable properties are
 * offered. Control event 2 closes the shared Ser2Net connection for the device's current address.
 */
package com.welrator.eib;

import com.welrator.ser2net.S2NHost;
import com.welrator.ser2net.S2NServiceSERIAL;
import com.welrator.ser2net.Ser2Net;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ExtDeviceSer2Net extends ExtDevice
{
    protected InetAddress address = null;
    /**
     * Device-level port, reached through getPort/setPort and the "Port" property; the per-port
     * services created below carry their own port numbers 4000 to 4003 instead.
     */
    protected int port = 3999;
    
    /**
     * Only a case-insensitive match on "Local RS232 Ports" gives the loopback address; any other
     * model, including null, gets 0.0.0.0. Services are added and postInit runs only after the
     * address is set.
     */
    public ExtDeviceSer2Net( String name, String descr, String model )
    {
        super( name, descr );
        try { 
        	if ( "Local RS232 Ports".equalsIgnoreCase( model ) ) {
        		address = InetAddress.getByAddress( new byte[] { 127,0,0,1 } );
        	}
        	else {
        		address = InetAddress.getByAddress( new byte[] { 0,0,0,0 } );
        	}
        }
        catch( java.net.UnknownHostException ex ) {
        	ex.printStackTrace();
        }
        populateServices( model );
        postInit();
    }
    
    public ExtDeviceSer2Net( String name, String model )
    {
        this( name, "", model );
    }
    
    /**
     * Name, description and address all come from the discovered host, and the services mirror the
     * host's serial services.
     */
    public ExtDeviceSer2Net( S2NHost s2nHost )
    {
        super( s2nHost.getName(), s2nHost.getDescription() );
        address = s2nHost.getInetAddress();
        populateServices( s2nHost );
        postInit();
    }

    /**
     * The cast requires the host to return an S2NServiceSERIAL array. A null or empty array adds
     * nothing and returns false. A duplicate name is printed and skipped, so the loop still adds
     * the remaining ports.
     */
    private boolean populateServices( S2NHost s2nHost )
    {
        S2NServiceSERIAL[] services = (S2NServiceSERIAL[])s2nHost.getServices();
        if ( services == null || services.length <= 0 )
            return false;
        for ( int i = 0; i < services.length; i++ )
        {
            ExtService news = new ExtServiceSer2Net( services[ i ] );
            if ( news != null ) try { addService( news ); } catch( EibDuplicateNameException ex ) { ex.printStackTrace(); };
        }
        return true;
    }
    
    /**
     * The model argument is ignored, so both models get COM1 to COM4 on ports 4000 to 4003. All
     * four additions share one try, so a duplicate name stops the rest. The method always returns
     * true.
     */
    private boolean populateServices( String model )
    {
        boolean result = true;
        try {
            addService( new ExtServiceSer2Net( 4000, "COM1", "First serial port" ) );
            addService( new ExtServiceSer2Net( 4001, "COM2", "Second serial port" ) );
            addService( new ExtServiceSer2Net( 4002, "COM3", "Third serial port" ) );
            addService( new ExtServiceSer2Net( 4003, "COM4", "Forth serial port" ) );
        }
        catch( EibDuplicateNameException dummy ) {}
        return result;
    }
    
    public String getDeviceType() { return "Ser2Net"; }
    
    public String getDeviceModel()
    {
        if ( address.isLoopbackAddress() )
            return "Local RS232 Ports";
        else
            return "Remote RS232 Ports";
    }
    
    public InetAddress getAddress() { return address; }
    public void setAddress( InetAddress address ) 
    {
        this.address = address;
    }
    public String getAddressAsText() 
    {
        if ( address == null )
            return "0.0.0.0";
        return address.getHostAddress();
    }
    
    /**
     * getByName also accepts host names, which may need a DNS lookup. When resolution fails, the
     * previous address stays in place.
     */
    public void setAddressAsText( String addr ) 
    { 
        try { address = InetAddress.getByName( addr );} 
        catch( java.net.UnknownHostException ex ) { } // just no update address
    }

    /**
     * Transient cache, so a deserialized device rebuilds it on the first getProperties call.
     */
    private transient PropertyIface[] properties = null;
    /**
     * The array is built once under the lock and is not rebuilt when the address changes later.
     * For a loopback address the result is null, and because null is never cached, the check runs
     * again on each call.
     */
    public synchronized PropertyIface[] getProperties() 
    {
        if ( properties == null )
        {
        	if ( address.isLoopbackAddress() )
        		properties = null;
        	else
        		properties = new PropertyIface[] {
        			new PropertyHelper( this, "Address", "IP Address", "IP Address of SER2NET Device", "IP Address of SER2NET Divice" ),
        			new PropertyHelper( this, "Port", "Ctrl Port", "Control Port of SER2NET Device", "Control Port of SER2NET Device" ),
        		};
        }
        return properties; 
    }
    
    /**
     * The base handling runs first, and then event 2 closes the Ser2Net connection keyed by this
     * device's address.
     */
    public void onCtrl(long hint, int event, Object data)
    {
        super.onCtrl( hint, event, data );
        if ( event == 2 )
            Ser2Net.closeConnection( getAddress() );
    }

    public static String[] getDeviceModels()
    {
        return new String[] { "Local RS232 Ports", "Remote RS232 Ports" };
    }
    
    /**
     * Both known models construct the same class and differ only in the model string that sets the
     * address. An unknown or null model returns null.
     */
    public static ExtDevice newInstance( String model, String name, String descr )
    {
        if ( "Local RS232 Ports".equalsIgnoreCase( model ) )
            return new ExtDeviceSer2Net( name, descr,  model );
        if ( "Remote RS232 Ports".equalsIgnoreCase( model ) )
            return new ExtDeviceSer2Net( name, descr, model );
        else
            return null;
    }

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	
}
