package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * A dimmer bar button has an analog light level bar. The bar is default with 
 * proportional behavior (longer push or tap means higher level). If a shorter 
 * push or tap is supported, it means incrementing/decrementing the level by 
 * one step. The event is an update event which can be processed by a builtin 
 * {@link com.welrator.eib.ui.HndAnalog}. The onAnalog callback provides the 
 * Color temperature, so that a custom implementation may chose a color cast for 
 * the light level.
 * <p>
 * The configurator should support min/max value and specification of a nominal
 * proportionality constant. For this purpose the actual configurator action
 * is definitely room for optimization.
 * <p>
 * Another custom implementation may release a push/hold button behavior.
 */
public interface ButDimmerBar extends UIComponent
{
    /**
     * Send when the user clicks the icon on.
     *
     * It is suggested to set all dimmers to a state of pure white when a
     * onAnalog(0) is received. If the onAnalog() event implementation is
     * not aware of the color temperature, it should consider the temperature
     * as mid (about 4000 Kelvin).
     * 
     * @param   control   The handler that shall receive events on state changes.
     *
     * @see HndAnalog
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
