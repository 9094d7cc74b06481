package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

import java.util.Calendar;

/**
 * A button for editing, displaying and managing time.
 * 
 * @see HndTime
 */
public interface ButTime extends UIComponent
{
    /** 
     * This event is sent, when the user has changed the time and clicks OK
     * or uses the fast select drop down button.
     * The time is communicated as a point in time (Calendar object). The handler
     * may mask part of the date and time, depending on the component's
     * configuration.
     *
     * @param control The {@link HndUI} of the user interface button.
     * @param time The new point in time or <code>null</code>.
     */
    public void onTime(HndUI control, Calendar time) throws RemoteException;
    
    /** 
     * Adds a handler for button events and property changes. 
     * @param handler The {@link HndTime} to be added.
     */
    public void addHndTime(HndTime handler) throws RemoteException;
}
