package com.welrator.eib.ui;

/**
 * A Switch has an on and off switch, which works similar to dimmer-on and dimmer-off. The switch default in on state.
 * <p>
 * The component can be configured to change the off icon to any icon. This is enabled with an attether linked to the off state.
 */
public interface ButOnOffEx extends ButOnOff
{
}
