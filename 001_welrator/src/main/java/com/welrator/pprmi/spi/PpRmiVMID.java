package com.welrator.pprmi.spi;

import com.welrator.rmi.server.UID;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Identifies a VM taking part in PpRmi calls; the exports of a remote object are kept per
 * PpRmiVMID. Its UID holds a number drawn at random once per VM.
 */
public final class PpRmiVMID implements Serializable
{
	static final long serialVersionUID = -538642295484486218L;

	private final UID uid;

	public PpRmiVMID()
	{
		this( new UID() );
	}

	private PpRmiVMID( UID uid )
	{
		this.uid = uid;
	}

	public void writeExternal( ObjectOutput out ) throws IOException
	{
		// The wire form is only the UID's 14 bytes; read must take them back in the same order.
		uid.write( out );
	}

	public static PpRmiVMID read( ObjectInput in ) throws IOException
	{
		return new PpRmiVMID( UID.read( in ) );
	}

	public int hashCode()
	{
		return uid.hashCode();
	}

	public boolean equals( Object obj )
	{
		// Two ids are equal exactly when their UIDs are, whichever VM read them.
		return obj instanceof PpRmiVMID && uid.equals( ((PpRmiVMID)obj).uid );
	}

	public String toString()
	{
		return "PpRmiVMID[ " + uid + " ]";
	}
}
