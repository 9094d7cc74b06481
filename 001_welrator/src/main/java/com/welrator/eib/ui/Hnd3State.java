package com.welrator.eib.ui;

/**
 * State numbers 0 to 2 for three-state buttons.
 */
public interface Hnd3State extends HndState
{
    // defined as in the UnitTester.SemanticTester
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
}
