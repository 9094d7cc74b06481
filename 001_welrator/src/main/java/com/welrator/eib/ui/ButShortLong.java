package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * The state of this button is either false or true. On click the state toggles. If the button has been hold for a while 
 * the state is false and the user can reset the system depending on the implementation.
 * <p>
 * The user can check the state by looking at the color of the button. If a long click holds to much time the application 
 * just becomes indifferent of the button. Another implementation may hand an onHold event every second after the first push or level.
 * <p>
 * The configurator is able to set the time, after which the lonjClick behaves as click+hold.
 */
public interface ButShortLong extends UIComponent
{
    /**
     * Click toggles the state; hold and release bracket a long push.
     */
    public void onClick(HndUI control, boolean d) throws RemoteException;
    public void onHold(HndUI control, boolean d) throws RemoteException;
    public void onRelease(HndUI control, boolean d) throws RemoteException;
    public void addHndState(Hnd2State handler) throws RemoteException;
}
