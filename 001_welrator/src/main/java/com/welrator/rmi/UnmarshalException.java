package com.welrator.rmi;

/**
 * Thrown when the arguments or the result of a remote call cannot be read, or the called method
 * is not found on the remote side.
 */
public class UnmarshalException extends RemoteException {
	private static final long serialVersionUID = 594380845140740218L;

	/**
	 * s is the message.
	 */
	public UnmarshalException(String s) {
		super(s);
	}

	/**
	 * ex is the exception that led to this one.
	 */
	public UnmarshalException(String s, Exception ex) {
		super(s, ex);
	}
}
