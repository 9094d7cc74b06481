package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

public interface ButToggle extends UIComponent
{
    // the index is the number of the button, which may have been pressed to cause the event
    public void onClick(HndUI control, int index, boolean down) throws RemoteException;
    /**
     * Long and ultra long variants of onClick, with the same index and down meaning.
     */
    public void onLongClick(HndUI control, int index, boolean down) throws RemoteException;
    public void onUltraLongClick(HndUI control, int index, boolean down) throws RemoteException;
    /**
     * Registers the handler for the two-state value of the toggle.
     */
    public void addHndState(Hnd2State handler) throws RemoteException;
}
