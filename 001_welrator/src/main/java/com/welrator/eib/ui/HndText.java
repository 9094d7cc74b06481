package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/** The handler interface for text controls. */
public interface HndText extends HndUI
{
    /** 
     * Sets the text showed on the user interface button. 
     * @param text The text to be displayed. 
     */
    void setDynamicText(String text) throws RemoteException;
    
    /** 
     * Returns the text showed on the UI-Button. 
     * @return a String containing the button text. 
     */
    String getDynamicText() throws RemoteException;
}
