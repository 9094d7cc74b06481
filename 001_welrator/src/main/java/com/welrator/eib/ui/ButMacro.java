package com.welrator.eib.ui;

import com.welrator.eib.ctrl.MacroCommand;
import com.welrator.rmi.RemoteException;

/**
 * A generic Macro Button. It is both a macro launcher, a macro editor and a 
 * way to run a macro from the GUI. Event handlers that are not able to support 
 * edit mode can show a "macro defined" wherever, indicating the presence of 
 * the event.
 * @see HndUI
 * @see HndMacro
 */
public interface ButMacro extends UIComponent, MacroCommand
{
    /**
     * Callbacks, if the user is clicking the button.
     * @param control The {@link HndUI} of the user interface button.
     */
    public abstract void onClick(HndUI control) throws RemoteException;
    
    /**
     * Callbacks, if the user is clicking the button long enough to be a long click.
     * @param control The {@link HndUI} of the user interface button.
     */
    public abstract void onLongClick(HndUI control) throws RemoteException;
    
    /**
     * Callbacks, if the user is clicking the button a very long time to be an ultra long click.
     * @param control The {@link HndUI} of the user interface button.
     */
    public abstract void onUltraLongClick(HndUI control) throws RemoteException;
    
    /** 
     * This method adds a {@link HndMacro} that gets events.
     * @param handler Handler for the macro execution and macro editor executor control.
     * @see HndMacro
     */
    public abstract void addHndState(Hnd2State handler) throws RemoteException;
    
    /**
     * This method is only meant for non-Agent UIs. It starts the execution of the macro.
     * If the macro is an editor macro, it is started in edit mode.
     * @param control The handler that controls the component.
     */
    public void startMacro(HndUI control) throws RemoteException;
    
    /**
     * This method should only be called from a {@link HndMacro}. It enables or disables edit mode.
     * @param control The handler that controls the component.
     * @param flag    True if edit mode should be enabled, false if edit mode should be disabled.
     */
    public void startEditMacro(HndUI control, boolean flag) throws RemoteException;
    
    /**
     * This method stops the execution of a macro.
     * @param control The handler that controls the component.
     */
    public void stopMacro(HndUI control) throws RemoteException;
}
