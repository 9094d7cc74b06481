package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * An Handler for the UI Canvas navigation. This class is like the agent to the
 * application UI finite state machine. See Implementation details for more 
 * information.
 * <p>
 * The UI finite state machine has states and transitions. The canvas page's _A
 * and _B switching is implied by the switch page command. In some situations
 * the application developer wants just to pop to the page he was coming from. 
 * Normal buttons on the last page can be used for this (even an onShow() and
 * onHide() event is capable of doing this task).
 * <p>
 * It is not possible to catch a back key in the phone design, whereas the 
 * server UI finite state machine is capable of doing so. This is because the 
 * phone keeps the back key in its context stack. So the only simple back 
 * action possible from phone is to go back to the last keyhit. In order to 
 * allow the phone making one abstract transition of the state machine via an 
 * application specific back key, the server provides this API for the phone. 
 * On the server side the phone application should call back this handler, in 
 * the moment the back is hit.
 * 
 * See Implementation details for more information.
 */
public interface HndCanvasCtrl extends HndUI
{
    /**
     * Returns the class name of the page currently loaded. Zero value on some
     * invalid state (like after a temporary page forward and a following
     * persistant page forwad (which gives deactivation /activation
     * technicality).
     */
    public String getCurrentPageName() throws RemoteException;
    
    /**
     * This event is sent by the handler. The handler should check the security
     * state to determine, if the switch was successful.
     */
    public boolean switchToPage(String pageName) throws RemoteException;
}
