package com.welrator.pprmi.spi;

import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Names a remote method on the wire: its name and the signature of its parameters
 * (PpRmiUtil.getSignature). The server side resolves it against the class of the exported object.
 */
public final class PpRmiMethodSig implements Serializable
{
	static final long serialVersionUID = 2853716495381946251L;
	protected final static Logger log = Logger.getLogger( PpRmiMethodSig.class );

	private final String name;
	private final String signature;

	public PpRmiMethodSig( Method method )
	{
		// Only the name and parameter types identify the method, so the return type is not part of
		// the match.
		this( method.getName(), PpRmiUtil.getSignature( method.getParameterTypes() ) );
	}

	private PpRmiMethodSig( String name, String signature )
	{
		this.name = name;
		this.signature = signature;
	}

	/**
	 * Returns the public method of clazz with this name and these parameters, or null.
	 */
	public Method getMethod( Class clazz )
	{
		try
		{
			// Class.getMethod finds only public methods, including inherited ones.
			return clazz.getMethod( name, PpRmiUtil.getClassesFromSignature( signature ) );
		}
		catch ( ClassNotFoundException | NoSuchMethodException ex )
		{
			log.error( "Unable to find " + this + " in " + clazz.getName() + ": " + ex.getMessage() );
			return null;
		}
	}

	public void writeExternal( ObjectOutput out ) throws IOException
	{
		// writeUTF fails for strings longer than 65535 encoded bytes.
		out.writeUTF( name );
		out.writeUTF( signature );
	}

	public static PpRmiMethodSig read( ObjectInput in ) throws IOException
	{
		String name = in.readUTF();
		// Reads the name and then the signature, matching writeExternal.
		return new PpRmiMethodSig( name, in.readUTF() );
	}

	public int hashCode()
	{
		// Uses the same two fields as equals, so equal signatures hash equally.
		return name.hashCode() ^ signature.hashCode();
	}

	public boolean equals( Object obj )
	{
		if( !(obj instanceof PpRmiMethodSig) )
			return false;
		PpRmiMethodSig other = (PpRmiMethodSig)obj;
		return name.equals( other.name ) && signature.equals( other.signature );
	}

	public String toString()
	{
		return name + "(" + signature + ")";
	}
}
