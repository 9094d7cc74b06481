package com.welrator.rmi;

/**
 * Thrown by a Registry lookup or unbind of a name that has no binding.
 */
public class NotBoundException extends Exception {
	private static final long serialVersionUID = -1857741824849069317L;

	/**
	 * Carries no message.
	 */
	public NotBoundException() {
		super();
	}

	/**
	 * s is the message.
	 */
	public NotBoundException(String s) {
		super(s);
	}
}
