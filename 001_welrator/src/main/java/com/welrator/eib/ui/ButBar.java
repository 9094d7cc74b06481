package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * A bar button has one event for +/- control.
 */
public interface ButBar extends UIComponent
{
    /**
     * Sent with the new bar value.
     */
    public void onAnalog(HndUI control, double value) throws RemoteException;
    public void addHndAnalog(HndAnalog handler) throws RemoteException;
}
