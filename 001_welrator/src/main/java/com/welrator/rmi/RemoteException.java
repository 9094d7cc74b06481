/*
 * An IOException whose nested cause is kept in the public detail field. getMessage appends the
 * cause's text, and getCause reads detail directly.
 */
package com.welrator.rmi;

import java.io.IOException;

public class RemoteException extends IOException {
	private static final long serialVersionUID = -5148567311918794206L;
	public Throwable detail;

	public RemoteException() {
		this(null, null);
	}
	
	public RemoteException(String s) {
		this(s, null);
	}
	
	public RemoteException(String s, Throwable ex) {
		super(s);
		initCause(ex); 
		detail = ex;
	}

	@Override
	public String getMessage() {
		if (detail == this || detail == null) {
			return super.getMessage();
		} else {
			return super.getMessage() + "; nested exception is:\n\t" +
				detail;
		}
	}

	@Override
	public Throwable getCause() {
		// When detail points at this exception, no cause is reported, so a cause chain cannot loop
		// on itself.
		return (detail == this ? null : detail);
	}
}
