package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * A button that reports only press and release, without click timing.
 */
public interface ButPressRelease extends UIComponent
{
    /**
     * This event is sent by the button. The handler may call back to the server
     * but no assumption should be made on the number and rate of the generated 
     * events since this varies depending on the implementation.
     *
     * @param control The handler that will receive the events.
     */
    public void onPress    (HndUI control) throws RemoteException;
    /**
     * This event is sent by the button. The handler may call back to the server
     * but no assumption should be made on the number and rate of the generated 
     * events since this varies depending on the implementation.
     *
     * @param control The handler that will receive the events.
     */
    public void onRelease(HndUI control) throws RemoteException;
}
