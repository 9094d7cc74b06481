/*
 * Bundles a VM identifier with a protocol version and the oldest version it still accepts, written
 * as the VMID's external form followed by two ints. readExternal fills an instance made by the
 * no-arg constructor, while the static read builds a new one from the same layout, so both readers
 * must keep the order used by writeExternal.
 */
package com.welrator.pprmi.spi;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PpRmiVersion implements Externalizable
{
	static final long serialVersionUID = -289721100530045366L;

	protected PpRmiVMID vmid = null;
	
	protected int version = 0;
	protected int minSupportedVersion = 0;

	/**
	 * Public no-arg constructor that Externalizable needs so deserialization can create the object
	 * before calling readExternal.
	 */
	public PpRmiVersion()
	{
		super();
	}
	
	protected PpRmiVersion( PpRmiVMID vmid, int version, int minSupportedVersion )
	{
		this.vmid = vmid;
		this.version = version;
		this.minSupportedVersion = minSupportedVersion;
	}
	
	public PpRmiVMID getVMID()
	{
		return vmid;
	}
	
	public int getVersion()
	{
		return version;
	}

	public int getMinSupportedVersion()
	{
		return minSupportedVersion;
	}
	
	public String toString()
	{
		return "PpRmiVer[ VMID="+vmid+" ver="+version+" supVer="+minSupportedVersion+" ]";
	}
	
	public void writeExternal( ObjectOutput out ) throws IOException
	{
		// vmid must be set here, since its own writeExternal is called directly.
		vmid.writeExternal( out );
		
		out.writeInt( version );
		out.writeInt( minSupportedVersion );
	}
	
	public void readExternal( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		vmid = PpRmiVMID.read( in );
		
		version = in.readInt();
		minSupportedVersion = in.readInt();
	}
	
	/**
	 * Same read order as readExternal, for callers holding a stream rather than an instance.
	 */
	public static PpRmiVersion read( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		PpRmiVMID vmid = PpRmiVMID.read( in );
		
		int version = in.readInt();
		int minSupportedVersion = in.readInt();
		
		return new PpRmiVersion( vmid, version, minSupportedVersion );
	}

}
