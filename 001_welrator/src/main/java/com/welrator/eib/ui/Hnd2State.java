package com.welrator.eib.ui;

public interface Hnd2State extends HndState
{
    // in sequence with the enum propertyState
    public static final int STATE_OFF = 0;
    /**
     * STATE_OFF and STATE_ON share values with STATE_0 and STATE_1 and with STATE_CLOSED and
     * STATE_OPEN, so all three pairs are interchangeable.
     */
    public static final int STATE_ON  = 1;
    
    // same as stateOn/stateOff, but has more generic names
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    
    // for use with motors
    public static final int STATE_CLOSED = 0;
    public static final int STATE_OPEN   = 1;
}
