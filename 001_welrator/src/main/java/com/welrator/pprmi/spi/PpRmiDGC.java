/*
 * Declares two remote calls over arrays of object IDs and a sequence number: dirty exchanges a
 * lease for a lease, and clean takes a VM id and a strong flag.
 */
package com.welrator.pprmi.spi;

import com.welrator.rmi.Remote;
import com.welrator.rmi.RemoteException;
import com.welrator.rmi.server.ObjID;

public interface PpRmiDGC extends Remote
{
	public PpRmiLease dirty( ObjID[] ids, long sequenceNum, PpRmiLease lease ) throws RemoteException;
	public void clean( ObjID[] ids, long sequenceNum, PpRmiVMID vmid, boolean strong ) throws RemoteException;
}
