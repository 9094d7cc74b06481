package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * A dimmer button has a toggle switch with on/off functionality and a dimm
 * bar for setting a light level. The event for the toggle switch is an 
 *  update event which can be processed by a builtin 
 *  {@link com.welrator.eib.ui.HndState}.
 * The light level is an update event which can be processed by a builtin 
 * {@link com.welrator.eib.ui.HndAnalog}. 
 * The callback of the light level provides the color temperature so that a 
 * custom implementation is able to choose a color cast for the light level.
 * <p>
 * The configurator can configure the min/max value and position (horizontal 
 * or vertical) of the dimm bar and on/off images.
 * <p>
 * Another custom implementation may release a push button dimmer and a on/off
 * switch.
 */
public interface ButDimmer extends UIComponent
{
    /**
     * Send when the user clicks the icon on.
     *
     * It is suggested to set all dimmers to a state of pure white when a
     * lightChange(0) is received. If the lightChange() event implementation is
     * not aware of the color temperature, it should consider the temperature
     * as mid (about 4000 Kelvin).
     * 
     * @param control   The handler that shall receive events on state changes.
     *
     * @see HndState
     */
    public void onClickOn    (HndUI control, boolean value) throws RemoteException;
    /**
     * Hold and release variants of the on side, each with the boolean value of the event.
     */
    public void onHoldOn     (HndUI control, boolean value) throws RemoteException;
    /**
     * Ends a hold started by onHoldOn.
     */
    public void onReleaseOn  (HndUI control, boolean value) throws RemoteException;

    /**
     * Send by the on/off switch when the user clicks off or on.
     *
     * It is suggested to set all dimmers to a state of pure white when a
     * lightChange(0) is received. If the lightChange() event implementation is
     * not aware of the color temperature, it should consider the temperature
     * as mid (about 4000 Kelvin).
     * 
     * @param control   The handler that shall receive events on state changes.
     *
     * @see HndState
     */
    public void onClickOff   (HndUI control, boolean value) throws RemoteException;
    /**
     * Hold and release variants of the off side, mirroring the on side.
     */
    public void onHoldOff    (HndUI control, boolean value) throws RemoteException;
    /**
     * Ends a hold started by onHoldOff.
     */
    public void onReleaseOff (HndUI control, boolean value) throws RemoteException;

    /** 
     * Adds a handler that will receive onToggle() events on the on/off state.
     * @param handler The {@link Hnd2State} handler for the on/off state. 
     * @see Hnd2State
     */
    public void addHndState(Hnd2State handler) throws RemoteException;

}
