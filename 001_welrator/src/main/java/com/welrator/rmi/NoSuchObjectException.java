/*
 * A RemoteException subtype that carries only a message, with no nested cause.
 */
package com.welrator.rmi;

public class NoSuchObjectException extends RemoteException {
	private static final long serialVersionUID = 6619395951570472985L;

	public NoSuchObjectException(String message) {
		super(message);
	}

}
