/*
 * Serializes any Calendar as its time zone object followed by its time in milliseconds, and
 * rebuilds it on read through Calendar.getInstance for that zone. One shared instance is created
 * lazily and handed out by the synchronized getInstance.
 */
package com.welrator.pprmi.spi;

import com.welrator.pprmi.PpRmiSuperExternalizer;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

public class PpRmiExtCalendar
implements
	PpRmiSuperExternalizer
{

	public final static int UID = 14;

	private PpRmiExtCalendar() {}

	@Override
	public boolean canExternalize( Object obj )
	{
		if( obj instanceof Calendar )
			return true;
		else
			return false;
	}

	@Override
	public int getShortSerialVersionUID()
	{
		return UID;
	}

	@Override
	public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
	{
		// The zone goes first so that readExternal can create the calendar in that zone before
		// setting the instant; the read order must mirror this write order.
		out.writeObject( ((Calendar)data).getTimeZone() );
		out.writeLong( ((Calendar)data).getTimeInMillis() );
	}

	@Override
	public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		TimeZone tz = (TimeZone)in.readObject();
		long time = in.readLong();
		
		Calendar res = Calendar.getInstance( tz );
		res.setTimeInMillis( time );
		
		return res;
	}

	private static PpRmiSuperExternalizer instance = null;
	static synchronized public PpRmiSuperExternalizer getInstance()
	{
		if( instance == null )
			instance = new PpRmiExtCalendar();
		return instance;
	}

}
