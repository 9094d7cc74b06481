package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * What ever is pushed, just click on the button to put it out of response or into response.
 * <p>
 * The state of this button can be intepreted as having a state machine with 4 possible states. This events can be spontaniously
 * send if the user plays with the physical up and down buttons. It is the responsibility of the application to correctly filter
 * the data, if needed.
 * <p>
 * It has also a longClick event, in order to provide the ability to overwrite a state from outside (seperate buttons, phone). 
 * If no such event happens, no incr or decr have to be processed.
 * <p>
 * The user sees the state by the color of the object and must not REALLY know, what the consequenze of a state is, that
 * means, the event triggers.
 * <p>
 * The configurator is able to set the state a default state.
 */
public interface ButUpDownToggle extends UIComponent
{
    /**
     * Up side events, from short to ultra long push.
     */
    public void onUpClick    (HndUI control) throws RemoteException;
    public void onUpLongClick    (HndUI control) throws RemoteException;
    public void onUpUltraLongClick(HndUI control) throws RemoteException;
    
    /**
     * Down side events, from short to ultra long push.
     */
    public void onDownClick    (HndUI control) throws RemoteException;
    public void onDownLongClick    (HndUI control) throws RemoteException;
    public void onDownUltraLongClick    (HndUI control) throws RemoteException;
    /**
     * Registers a four-state handler; see the Hnd4State up/down combinations.
     */
    public void addHndState(Hnd4State handler) throws RemoteException;
}
