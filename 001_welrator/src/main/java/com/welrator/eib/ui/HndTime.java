package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

import java.util.Calendar;

/**
 * The handler interface for a Time Control.
 */
public interface HndTime extends HndUI
{
    /** 
     * Sets the time showed on the user interface button. 
     * @param time The time to be displayed. 
     */
    public void setTime(Calendar time) throws RemoteException;
    
    /** 
     * Returns the time shown on the UI-Button. 
     * @return The time of the user interface button. 
     */
    public Calendar getTime() throws RemoteException;
}
