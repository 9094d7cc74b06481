package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

import java.util.Calendar;

/**
 * A button for editing, displaying and managing dates.
 * 
 * @see HndDate
 */
public interface ButDate extends UIComponent
{
    /**
     * This event is sent, when the user has changed the date and clicks OK 
     * or selects a date using the fast select boxes or the drop down boxes.
     * The date is communicated as a Calendar object. The handler may mask
     * part of the date and time, depending on the component's configuration.
     *
     * @param control The {@link HndUI} of the user interface button.
     * @param date    The selected date or <code>null</code>.
     */
    public void onDate(HndUI control, Calendar date) throws RemoteException;
    
    /** 
     * Adds a handler for button events and property changes. 
     * @param handler The {@link HndDate} to be added.
     */
    public void addHndDate(HndDate handler) throws RemoteException;
}
