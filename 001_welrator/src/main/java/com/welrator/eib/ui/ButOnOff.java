/*
 * On/off button whose two click events each carry a boolean, with a Hnd2State handler registered
 * on it.
 */
package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

public interface ButOnOff extends UIComponent
{
    public void onClickOn    (HndUI control, boolean value) throws RemoteException;
    public void onClickOff   (HndUI control, boolean value) throws RemoteException;
    public void addHndState(Hnd2State handler) throws RemoteException;
}
