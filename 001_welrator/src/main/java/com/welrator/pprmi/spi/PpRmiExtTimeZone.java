/*
 * Serializes time zones behind a one-byte tag: null, a PpRmiSimpleTimeZone written by its own
 * writeExternal, or any other TimeZone sent only as its ID and looked up again through
 * TimeZoneHelper on read. canExternalize accepts a plain TimeZone only when TimeZoneHelper
 * resolves its ID on this side, so only such zones are sent by ID.
 */
package com.welrator.pprmi.spi;

import com.welrator.pprmi.PpRmiSuperExternalizer;
import com.welrator.pprmi.TimeZoneHelper;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.TimeZone;

public class PpRmiExtTimeZone
implements
	PpRmiSuperExternalizer
{

	public final static int UID = 13;
	public final static byte ST_NULL = 0;
	public final static byte ST_PpRmiSimpleTimeZone = 1;
	public final static byte ST_TimeZone = 2;


	private PpRmiExtTimeZone() {}

	@Override
	public boolean canExternalize( Object obj )
	{
		if( obj instanceof PpRmiSimpleTimeZone ) 
			return true;
		else if( obj instanceof TimeZone && TimeZoneHelper.getTimeZone( ((TimeZone)obj).getID() ) != null ) 
			return true;
		else return false;
	}

	@Override
	public int getShortSerialVersionUID()
	{
		return UID;
	}

	@Override
	public void writeExternal( ObjectOutput out, Serializable data ) throws IOException
	{
		if( data == null )
		{
			out.writeByte( ST_NULL );
			return;
		}

		if( data instanceof PpRmiSimpleTimeZone )
		{
			out.writeByte( ST_PpRmiSimpleTimeZone );
			((PpRmiSimpleTimeZone)data).writeExternal( out );
			return;
		}
		else 
		if( data instanceof TimeZone )
		{
			out.writeByte( ST_TimeZone );
			// Only the ID is written, so any custom offsets or rules of this zone object are not
			// carried, and the reader gets whatever TimeZoneHelper returns for that ID.
			out.writeUTF( ((TimeZone)data).getID() );
			return;
		}
		else
			throw new NullPointerException( "BUG! Incompatible Super-Externalizer!!!! data=" + data );
	}

	@Override
	public Serializable readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		byte t = in.readByte();
		// Tags must match the bytes written in writeExternal; an unknown tag leaves the switch and
		// reaches the exception below.
		switch( t )
		{
			case ST_NULL:
				return null;
			case ST_PpRmiSimpleTimeZone:
				return PpRmiSimpleTimeZone.read( in );
			case ST_TimeZone: 
			{
				String tzid = in.readUTF();
				return TimeZoneHelper.getTimeZone( tzid );
			}
		}
		throw new NullPointerException( "BUG! Unknown sub-type in TimeZone Super-Externalizer!!!! sub-type=" + t );
	}

	private static PpRmiSuperExternalizer instance = null;
	static synchronized public PpRmiSuperExternalizer getInstance()
	{
		if( instance == null )
			instance = new PpRmiExtTimeZone();
		return instance;
	}

}
