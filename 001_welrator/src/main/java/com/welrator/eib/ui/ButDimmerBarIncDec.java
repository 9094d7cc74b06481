package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * A dimmer bar button has an analog light level bar. It can be controlled by 
 * push/hold buttons. The event is an update event which can be processed by a 
 * {@link com.welrator.eib.ui.HndAnalog}.
 * The onAnalog callback provides the Color temperature, so that a custom 
 * implementation may chose a color cast for the light level.
 * <p>
 * The configurator should support specification of a nominal step constant for 
 * the proportionality. For this purpose the actual configurator action is 
 * definitely room for optimization.
 * <p>
 * Another custom implementation may release a push/hold button behavior.
 */
public interface ButDimmerBarIncDec extends UIComponent
{
    /**
     * When the user clicks the On button.
     *
     * If the onAnalog() event implementation is not aware of the color 
     * temperature, it should consider the temperature as mid (about 4000 Kelvin).
     * 
     * @param   control   The handler that shall receive events on state changes.
     *
     * @see HndAnalog
     */
    public void onPushInc(HndUI control) throws RemoteException;
    
    /**
     * Sent when the increment button is released, ending a push started by onPushInc.
     */
    public void onReleaseInc(HndUI hnd) throws RemoteException;
    
    /**
     * When the user clicks the On button.
     *
     * If the onAnalog() event implementation is not aware of the color 
     * temperature, it should consider the temperature as mid (about 4000 Kelvin).
     * 
     * @param   control   The handler that shall receive events on state changes.
     *
     * @see HndAnalog
     */
    public void onPushDec(HndUI control) throws RemoteException;
    
    /**
     * Sent when the decrement button is released, ending a push started by onPushDec.
     */
    public void onReleaseDec(HndUI hnd) throws RemoteException;
    
    /**
     * Sent with the absolute light level, recommended between MIN_VALUE and MAX_VALUE.
     */
    public void onAnalog(HndUI control, double value) throws RemoteException;
    
    /** 
     * Adds a handler that will receive onAnalog() events for the light level.
     * @param   hnd   The handler for the analog.
     * @see HndAnalog
     */
    public void addHndAnalog(HndAnalog hnd) throws RemoteException;
    
    /**
     * The recommended minimum value for the light level semantics.
     * A system may resite this value when the actor is updated for correct
     * 1-bar buttons.
     */
    public static final double MIN_VALUE = 0.0;
    
    /**
     * The recommended maximum value for the light level semantics.
     * A system may resite this value when the actor is updated for correct
     * 1-bar buttons.
     */
    public static final double MAX_VALUE = 100.0;
}
