package com.welrator.rmi;

/**
 * Thrown by a Registry when an operation is not permitted.
 */
public class AccessException extends RemoteException {
	private static final long serialVersionUID = 6314925228044966088L;

	/**
	 * s is the message.
	 */
	public AccessException(String s) {
		super(s);
	}

	/**
	 * ex is the exception that led to this one.
	 */
	public AccessException(String s, Exception ex) {
		super(s, ex);
	}
}
