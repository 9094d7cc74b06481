/*
 * Remote contract for the test objects: ping takes a sender that the receiver calls back through
 * getName and pong.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.Remote;
import com.welrator.rmi.RemoteException;

public interface TestIface extends Remote
{
	public String getName() throws RemoteException;
	
	public void ping( TestIface sender, String msg ) throws RemoteException;
	
	public void pong( TestIface pingSender, String msg ) throws RemoteException;
}
