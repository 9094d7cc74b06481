package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * An analog alphanumeric button has one event for absolute setting through a dialog.
 */
public interface ButAnalogAlphanumeric extends UIComponent
{
    /**
     * Sent with the absolute value the user set through the dialog.
     */
    public void onAnalog(HndUI control, double value) throws RemoteException;
    public void addHndAnalog(HndAnalog handler) throws RemoteException;
}
