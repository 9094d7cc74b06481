package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * On click the state goes on. If the button has been pushed for a while the behavior is as if the user is click+hold the on big button.
 * <p>
 * The configurator is able to set the time, after which the longClick behaves as click+hold.
 */
public interface ButShatter extends UIComponent
{
    /**
     * Click and hold events for the on and off sides; hold follows a push longer than the
     * configured time.
     */
    public void onClickOn    (HndUI control, boolean value) throws RemoteException;
    public void onHoldOn     (HndUI control, boolean value) throws RemoteException;
    public void onClickOff   (HndUI control, boolean value) throws RemoteException;
    public void onHoldOff    (HndUI control, boolean value) throws RemoteException;
    public void addHndState(Hnd2State handler) throws RemoteException;
}
