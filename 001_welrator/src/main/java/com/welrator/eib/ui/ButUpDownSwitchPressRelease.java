/*
 * Extends the up/down press and release events with separate up and down clicks and a Hnd2State
 * handler.
 */
package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

public interface ButUpDownSwitchPressRelease extends ButUpDownPressRelease
{
    public void onUpClick(HndUI control) throws RemoteException;
    public void onDownClick(HndUI control) throws RemoteException;
    public void addHndState(Hnd2State handler) throws RemoteException;
}
