package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

import java.util.Calendar;

/** The handler interface for date controls. */
public interface HndDate extends HndUI
{
    /** 
     * Sets the date showed on the user interface button. 
     * @param date The date to be displayed. 
     */
    public void setDate(Calendar date) throws RemoteException;
    
    /** 
     * Returns the date showed on the UI-Button.
     * @return The date of the user interface button. 
     */
    public Calendar getDate() throws RemoteException;

}
