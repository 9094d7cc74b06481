package com.welrator.eib.ui;

/**
 * An analog button can also have one event for +/- control and +- press/release support.
 */
public interface ButAnalogPressRelease extends ButAnalog, ButUpDownPressRelease
{
}
