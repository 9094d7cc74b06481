package com.welrator.rmi;

/**
 * Thrown when the arguments or the result of a remote call cannot be written.
 */
public class MarshalException extends RemoteException {
	private static final long serialVersionUID = 6223554758134037936L;

	/**
	 * s is the message.
	 */
	public MarshalException(String s) {
		super(s);
	}

	/**
	 * ex is the exception that led to this one.
	 */
	public MarshalException(String s, Exception ex) {
		super(s, ex);
	}
}
