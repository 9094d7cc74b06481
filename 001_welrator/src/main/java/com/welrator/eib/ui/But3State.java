package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * This button has 3 possible state: 0, 1 and 2. The user can <b>click</b> 
 * (a few milliseconds down and up), <b>long click</b> (500ms down and up), 
 * <b>pressX</b> (position up), <b>releaseX</b> (position down) and 
 * <b>ultraLongClick</b> (1000ms down and up). For details see 
 * {@link com.welrator.eib.ui.But5State}.
 */
public interface But3State extends UIComponent
{
    /**
     * This event is send, when the virtual state 1 was released.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndUI
     */
    public void onClickUp  (HndUI control) throws RemoteException;
    
    /**
     * This event is send, when the virtual state 2 was released.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndUI
     */
    public void onClickDown(HndUI control) throws RemoteException;
    
    /**
     * This event is send, when the virtual state gets set to 0.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndUI
     */
    public void onClick    (HndUI control) throws RemoteException;
    
    /**
     * This event is send, when the current state was predecessed by state 1
     * and the person touches the state-button during at least 500 ms.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndUI
     */
    public void onLongClick(HndUI control) throws RemoteException;
    
    /**
     * This event is send, when the current state was predecessed by state 2
     * and the person touches the state-Button during at least 500 ms.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndUI
     */
    public void onUltraLongClick(HndUI control) throws RemoteException;
    
    /**
     * This method adds a {@link Hnd3State} to the {@link But3State}.
     * 
     * @param handler - An instance of a {@link Hnd3State}.
     * 
     * @see HndUI
     * @see But3State
     */
    public void addHndState(Hnd3State handler) throws RemoteException;
}
