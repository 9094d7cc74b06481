/*
 * Reads objects by handing itself to PpRmiUtil.deserialize, and keeps a list of the objects of
 * cacheable classes read so far. Their positions match the indices PpRmiObjectOutput assigns with
 * cache.size() when it first writes such an object. getCached turns an index back into its object,
 * and every other read goes straight to the wrapped ObjectInput, which setObjectInput may swap
 * while the list is kept.
 */
package com.welrator.pprmi.spi;

import com.welrator.pprmi.PpRmiFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reads what PpRmiObjectOutput writes: objects in the tagged format of PpRmiUtil.deserialize,
 * with the per-connection references to objects of cacheable classes already read.
 */
public class PpRmiObjectInput implements ObjectInput
{
	protected ObjectInput in;

	/**
	 * Index i holds the i-th distinct cacheable object read; entries are only ever added.
	 */
	private ArrayList cache = new ArrayList();
	/**
	 * Mirrors cache for membership, so an object equal to one already listed takes no second
	 * index.
	 */
	private HashSet cached = new HashSet();

	public PpRmiObjectInput( ObjectInput in )
	{
		this.in = in;
	}

	public void setObjectInput( ObjectInput in )
	{
		// Only the source changes: cached objects stay, so references to objects read from an
		// earlier stream still resolve.
		this.in = in;
	}

	public Object readObject() throws ClassNotFoundException, IOException
	{
		Serializable obj = PpRmiUtil.deserialize( this );
		// Null and objects of other classes take no index.
		if( obj != null && PpRmiFactory.isCacheable( obj.getClass() ) && cached.add( obj ) )
			cache.add( obj );
		return obj;
	}

	Serializable getCached( int ref ) throws IOException
	{
		// The index comes from the stream: with three cached objects, 3 or -1 fails here as an
		// IOException instead of an index error.
		if( ref < 0 || ref >= cache.size() )
			throw new IOException( "Deserialization Error! Unknown reference " + ref );
		return (Serializable)cache.get( ref );
	}

	/**
	 * These pass straight to the current source, with no tags.
	 */
	public int read() throws IOException { return in.read(); }
	public int read( byte[] b ) throws IOException { return in.read( b ); }
	public int read( byte[] b, int off, int len ) throws IOException { return in.read( b, off, len ); }
	public long skip( long n ) throws IOException { return in.skip( n ); }
	public int available() throws IOException { return in.available(); }
	public void close() throws IOException { in.close(); }
	public void readFully( byte[] b ) throws IOException { in.readFully( b ); }
	public void readFully( byte[] b, int off, int len ) throws IOException { in.readFully( b, off, len ); }
	public int skipBytes( int n ) throws IOException { return in.skipBytes( n ); }
	public boolean readBoolean() throws IOException { return in.readBoolean(); }
	public byte readByte() throws IOException { return in.readByte(); }
	public int readUnsignedByte() throws IOException { return in.readUnsignedByte(); }
	public short readShort() throws IOException { return in.readShort(); }
	public int readUnsignedShort() throws IOException { return in.readUnsignedShort(); }
	public char readChar() throws IOException { return in.readChar(); }
	public int readInt() throws IOException { return in.readInt(); }
	public long readLong() throws IOException { return in.readLong(); }
	public float readFloat() throws IOException { return in.readFloat(); }
	public double readDouble() throws IOException { return in.readDouble(); }
	public String readLine() throws IOException { return in.readLine(); }
	public String readUTF() throws IOException { return in.readUTF(); }
}
