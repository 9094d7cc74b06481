package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * An analog button has one event for +/- control. The implementation could
 * have a higher amount of update messages from the server.
 */
public interface ButAnalog extends UIComponent
{
    /**
     * Stepping events for +/- control; onAnalog carries an absolute value.
     */
    public void onStepUp(HndUI control) throws RemoteException;
    public void onStepDown(HndUI control) throws RemoteException;
    public void onAnalog(HndUI control, double value) throws RemoteException;
    /**
     * Registers the handler that receives analog value updates for this button.
     */
    public void addHndAnalog(HndAnalog handler) throws RemoteException;
}
