/*
 * Pairs a VM id with a long value; writeExternal writes the id as an object and then the long, and
 * the static read takes them back in that order.
 */
package com.welrator.pprmi.spi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * A lease for the references held by one VM, granted for a duration in milliseconds.
 */
public final class PpRmiLease implements Serializable
{
	static final long serialVersionUID = -4393245071538893185L;

	/**
	 * Both fields are final and set only in the constructor, so a lease does not change after it
	 * is built.
	 */
	private final PpRmiVMID vmid;
	private final long value;

	public PpRmiLease( PpRmiVMID vmid, long value )
	{
		this.vmid = vmid;
		this.value = value;
	}

	public void writeExternal( ObjectOutput out ) throws IOException
	{
		out.writeObject( vmid );
		out.writeLong( value );
	}

	public static PpRmiLease read( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		PpRmiVMID vmid = (PpRmiVMID)in.readObject();
		return new PpRmiLease( vmid, in.readLong() );
	}
}
