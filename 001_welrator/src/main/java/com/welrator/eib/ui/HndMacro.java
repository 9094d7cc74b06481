package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * A two-state handler for macro buttons that can also force the macro editor open.
 */
public interface HndMacro extends Hnd2State
{
    /**
     * Starts the editor for the macro. Maybe a page role request (JWLocalDataExchange) will be launched, together with some page properties that indicate a specialized user interface form. This is a peer availability problem, if it is decided to implement editing in the client. Even if really the editor place is found, there can be a NULL return from getUIFactoryIface() - localUIProxy, which denies attaching in client editor mode.
     * @throws RemoteException on internal error or if edit mode is not granted by the Controller during {@link UIFactoryIface#newUIComponent}.
     */
    public void forceEdit() throws RemoteException;
}
