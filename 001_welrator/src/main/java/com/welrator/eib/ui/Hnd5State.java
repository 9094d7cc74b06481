package com.welrator.eib.ui;

/**
 * A multi state button can hande its state by 5 states, soo it helps knowing
 *  the software handler meaning.
 */
public interface Hnd5State extends HndState
{
    // defined as in the UnitTester.SemanticTester
    public static final int STATE_0 = 0;
    /**
     * State numbers 0 to 4, matching the But5State transition table.
     */
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;
    public static final int STATE_4 = 4;
}
