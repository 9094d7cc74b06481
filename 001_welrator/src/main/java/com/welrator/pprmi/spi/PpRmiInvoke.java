/*
 * Carries one remote call on the wire. writeExternal writes it and the static read rebuilds it in
 * the same order: hint, method signature, argument count, then each argument. A count of -1 stands
 * for a null array, so null and an empty array stay distinct across the round trip.
 */
package com.welrator.pprmi.spi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * A remote call: the hint that its PpRmiInvokeResult carries back, the method and the marshalled
 * arguments (null for none).
 */
public class PpRmiInvoke implements Serializable
{
	static final long serialVersionUID = -7305153861364813270L;

	int hint;
	PpRmiMethodSig method;
	Serializable[] args;

	protected PpRmiInvoke( int hint, PpRmiMethodSig method, Serializable[] args )
	{
		this.hint = hint;
		this.method = method;
		this.args = args;
	}

	public String toString()
	{
		return "PpRmiInvoke[ " + hint + " " + method + " ]";
	}

	public void writeExternal( ObjectOutput out ) throws IOException
	{
		out.writeInt( hint );
		out.writeObject( method );
		out.writeInt( args == null ? -1 : args.length );
		for( int i = 0; args != null && i < args.length; i++ )
			out.writeObject( args[ i ] );
	}

	public static PpRmiInvoke read( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		int hint = in.readInt();
		PpRmiMethodSig method = (PpRmiMethodSig)in.readObject();
		int len = in.readInt();
		// For len -1 the loop does not run and args stays null; for 0 it is an empty array.
		Serializable[] args = len < 0 ? null : new Serializable[ len ];
		for( int i = 0; i < len; i++ )
			args[ i ] = (Serializable)in.readObject();
		return new PpRmiInvoke( hint, method, args );
	}
}
