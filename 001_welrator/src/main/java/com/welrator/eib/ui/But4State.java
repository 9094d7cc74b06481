package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * A four-state button whose events leave the state change to the handler through setState.
 */
public interface But4State extends UIComponent
{
	/**
	 * This event is sent by the button. The event handler has to call {@link HndState#setState(int state)}
	 * in order to control the state.
	 * 
	 * @param control - The {@link HndUI} of the user interface button.
	 * 
	 * @see HndState
	 * @see HndUI
	 */
    public void onClickUp  (HndUI control) throws RemoteException;

    /**
     * This event is sent by the button. The event handler has to call {@link HndState#setState(int state)} 
     * in order to control the state.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndState
     * @see HndUI
     */
    public void onClickDown(HndUI control) throws RemoteException;
    

    /**
     * This event is sent by the button. The event handler has to call {@link HndState#setState(int state)} 
     * in order to control the state.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndState
     * @see HndUI
     */
    public void onClick    (HndUI control) throws RemoteException;
    
    /**
     * This event is sent by the button. The event handler has to call {@link HndState#setState(int state)}
     * in order to control the state.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndState
     * @see HndUI
     */
    public void onLongClick(HndUI control) throws RemoteException;
    
    /**
     * This event is sent by the button. The event handler has to call {@link HndState#setState(int state)} 
     * in order to control the state.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndState
     * @see HndUI
     */
    public void onUltraLongClick(HndUI control) throws RemoteException;
    
    /**
     * This method adds a {@link Hnd4State} to the 4-State button.
     * 
     * @param handler - An instance of a {@link Hnd4State}.
     * 
     * @see HndUI
     * @see Hnd4State
     */
    public void addHndState(Hnd4State handler) throws RemoteException;
    
}
