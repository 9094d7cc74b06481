package com.welrator.rmi;

/**
 * A marker interface used to identify remote interfaces and remote objects.
 */
public interface Remote {
}
