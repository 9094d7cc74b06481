/*
 * Holds an object ID and an optional PpRmiClass, and serializes them as the ID's own write format
 * followed by the class as a regular object. It can be rebuilt through the public no-argument
 * constructor and readExternal, or through the static read, which builds a new instance from the
 * same two fields.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.server.ObjID;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PpRmiInstance
implements
	Externalizable
{
	static final long serialVersionUID = -5173875635479681488L;
	//-------------------------------------------------------------------------
	protected ObjID id;
	/**
	 * Left null by the one-argument constructor.
	 */
	protected PpRmiClass clazz = null;

	//-------------------------------------------------------------------------
	public PpRmiInstance()
	{
		this.id = null;
	}

	//-------------------------------------------------------------------------
	protected PpRmiInstance( ObjID id )
	{
		this.id = id;
	}

	//-------------------------------------------------------------------------
	protected PpRmiInstance( ObjID id, PpRmiClass clazz )
	{
		this.id = id;
		this.clazz = clazz;
	}

	//-------------------------------------------------------------------------
	@Override
	public String toString()
	{
		return "PpRmiInstance[ " + id + " " + clazz + " ]";
	}

	//-------------------------------------------------------------------------
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		// id must be set before writing, because write is called on it directly and a null id
		// throws NullPointerException; a null clazz is written as a null object.
		id.write( out );
		out.writeObject( clazz );
	}

	//-------------------------------------------------------------------------
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		id = ObjID.read( in );
		clazz = (PpRmiClass)in.readObject();
	}

	//-------------------------------------------------------------------------
	public static PpRmiInstance read( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		ObjID id = ObjID.read( in );
		PpRmiClass clazz = (PpRmiClass)in.readObject();
		return new PpRmiInstance( id, clazz );
	}
}
