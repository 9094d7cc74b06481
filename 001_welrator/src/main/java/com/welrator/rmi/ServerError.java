/*
 * A RemoteException that wraps a java.lang.Error as its nested cause, along with a message.
 */
package com.welrator.rmi;

public class ServerError extends RemoteException {
	private static final long serialVersionUID = 8455284893909696482L;

	public ServerError(String s, Error err) {
		super(s, err);
	}
}
