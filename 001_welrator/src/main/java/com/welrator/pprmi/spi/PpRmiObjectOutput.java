package com.welrator.pprmi.spi;

import com.welrator.pprmi.PpRmiFactory;

import java.io.IOException;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes objects in the tagged format of PpRmiUtil.serialize over an ObjectOutput, so that the
 * externalizers' own nested writeObject calls use it too; the rest is passed to that ObjectOutput.
 * One instance serves a connection: an object of a cacheable class (PpRmiFactory.isCacheable) is
 * written once and then referred to by its index. The references made while writing a frame count
 * only once the frame is flushed; a new ObjectOutput drops those of a frame that was not.
 */
public class PpRmiObjectOutput implements ObjectOutput
{
	protected ObjectOutput out;

	/**
	 * Maps each cached object to its index, the map's size when it was added, so the first object
	 * is 0.
	 */
	private HashMap cache = new HashMap();
	/**
	 * Objects cached since the last flush, the newest at the end.
	 */
	private ArrayList pending = new ArrayList();

	public PpRmiObjectOutput( ObjectOutput out )
	{
		this.out = out;
	}

	public void setObjectOutput( ObjectOutput out )
	{
		// A frame that was not flushed may never reach the reader, so its references are dropped;
		// they are the newest entries, so the next index reuses the first dropped one.
		for( int i = 0; i < pending.size(); i++ )
			cache.remove( pending.get( i ) );
		pending.clear();
		this.out = out;
	}

	public void writeObject( Object obj ) throws IOException
	{
		// Null and objects of other classes are written in full every time and take no index.
		if( obj == null || !PpRmiFactory.isCacheable( obj.getClass() ) )
		{
			PpRmiUtil.serialize( (Serializable)obj, this );
			return;
		}
		Integer ref = (Integer)cache.get( obj );
		if( ref != null )
		{
			// An 'r' tag and the 4-byte index stand in for the whole object.
			out.writeByte( 'r' );
			out.writeInt( ref.intValue() );
			return;
		}
		// Written before it takes an index, so cacheable objects nested inside get the lower
		// indices, as PpRmiObjectInput counts them.
		PpRmiUtil.serialize( (Serializable)obj, this );
		cache.put( obj, Integer.valueOf( cache.size() ) );
		pending.add( obj );
	}

	public void flush() throws IOException
	{
		// From here this frame's references hold for the rest of the connection.
		pending.clear();
		out.flush();
	}

	public void write( int b ) throws IOException { out.write( b ); }
	public void write( byte[] b ) throws IOException { out.write( b ); }
	public void write( byte[] b, int off, int len ) throws IOException { out.write( b, off, len ); }
	public void close() throws IOException { out.close(); }
	public void writeBoolean( boolean v ) throws IOException { out.writeBoolean( v ); }
	public void writeByte( int v ) throws IOException { out.writeByte( v ); }
	public void writeShort( int v ) throws IOException { out.writeShort( v ); }
	public void writeChar( int v ) throws IOException { out.writeChar( v ); }
	public void writeInt( int v ) throws IOException { out.writeInt( v ); }
	public void writeLong( long v ) throws IOException { out.writeLong( v ); }
	public void writeFloat( float v ) throws IOException { out.writeFloat( v ); }
	public void writeDouble( double v ) throws IOException { out.writeDouble( v ); }
	public void writeBytes( String s ) throws IOException { out.writeBytes( s ); }
	public void writeChars( String s ) throws IOException { out.writeChars( s ); }
	public void writeUTF( String s ) throws IOException { out.writeUTF( s ); }
}
