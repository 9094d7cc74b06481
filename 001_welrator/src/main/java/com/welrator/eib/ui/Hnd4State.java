/*
 * Defines four state numbers twice: as plain 0 to 3, and as up/down on-off pairs in which up adds
 * 1 and down adds 2.
 */
package com.welrator.eib.ui;

public interface Hnd4State extends HndState
{
    // defined as in the UnitTester.SemanticTester
    public static final int STATE_0 = 0;
    public static final int STATE_1 = 1;
    public static final int STATE_2 = 2;
    public static final int STATE_3 = 3;

    public static final int STATE_UpOFF_DownOFF = 0;
    public static final int STATE_UpON_DownOFF  = 1;
    public static final int STATE_UpOFF_DownON  = 2;
    public static final int STATE_UpON_DownON      = 3;
}
