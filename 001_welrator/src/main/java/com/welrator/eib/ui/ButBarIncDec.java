package com.welrator.eib.ui;

/**
 * A bar button can also have one event for +/- control.
 */
public interface ButBarIncDec extends ButBar
{
}
