package com.welrator.eib.ui;

/**
 * An alphanumeric analog button with increment/decrement buttons has also one event for +/- control.
 */
public interface ButAnalogAlphanumericIncDec extends ButAnalogAlphanumeric
{
}
