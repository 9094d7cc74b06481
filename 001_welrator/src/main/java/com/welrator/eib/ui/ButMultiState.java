/*
 * Button events that carry an integer state, plus registration of a HndState handler.
 */
package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

public interface ButMultiState extends UIComponent
{
    public void onSetState(HndUI handler, int state) throws RemoteException;
    public void addHndState(HndState handler) throws RemoteException;
}
