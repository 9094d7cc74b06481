/*
 * A checked exception for a name that already has a binding; Registry.bind declares it.
 */
package com.welrator.rmi;

public class AlreadyBoundException extends Exception {
	private static final long serialVersionUID = 9218657361741657110L;

	public AlreadyBoundException() {
		super();
	}

	public AlreadyBoundException(String message) {
		super(message);
	}

}
