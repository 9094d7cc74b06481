/*
 * Declares a registry that maps names to Remote objects and can look up, bind, unbind, rebind and
 * list them; the registry itself extends Remote.
 */
package com.welrator.rmi.registry;

import com.welrator.rmi.AccessException;
import com.welrator.rmi.AlreadyBoundException;
import com.welrator.rmi.NotBoundException;
import com.welrator.rmi.Remote;
import com.welrator.rmi.RemoteException;

public interface Registry extends Remote {
	public static final int REGISTRY_PORT = 1099;
	
	Remote lookup(String name) throws RemoteException, NotBoundException, AccessException;
	void bind(String name, Remote obj) throws RemoteException, AlreadyBoundException, AccessException;
	void unbind(String name) throws RemoteException, NotBoundException, AccessException;
	/**
	 * Unlike bind, rebind declares no AlreadyBoundException.
	 */
	void rebind(String name, Remote obj) throws RemoteException, AccessException;
	String[] list() throws RemoteException, AccessException;
}
