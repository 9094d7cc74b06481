/*
 * Carries the answer to one remote call. writeExternal writes hint, result and exception in that
 * order, and the static read takes them back in the same order. The hint ties the answer to the
 * waiting PpRmiInvoke.
 */
package com.welrator.pprmi.spi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * The answer to a PpRmiInvoke with the same hint: the marshalled result, or the exception the
 * call threw.
 */
public class PpRmiInvokeResult implements Serializable
{
	static final long serialVersionUID = 4720394518826043757L;

	int hint;
	Serializable result;
	Throwable exception;

	public PpRmiInvokeResult( int hint, Serializable result, Throwable exception )
	{
		this.hint = hint;
		this.result = result;
		this.exception = exception;
	}

	public String toString()
	{
		return "PpRmiInvokeResult[ " + hint + " " + result + " " + exception + " ]";
	}

	public void writeExternal( ObjectOutput out ) throws IOException
	{
		out.writeInt( hint );
		out.writeObject( result );
		out.writeObject( exception );
	}

	public static PpRmiInvokeResult read( ObjectInput in ) throws IOException, ClassNotFoundException
	{
		int hint = in.readInt();
		// The result is read before the exception, matching the write order; reading them the
		// other way would cast each object to the wrong type.
		Serializable result = (Serializable)in.readObject();
		return new PpRmiInvokeResult( hint, result, (Throwable)in.readObject() );
	}
}
