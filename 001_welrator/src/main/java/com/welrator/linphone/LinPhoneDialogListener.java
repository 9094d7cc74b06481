/*
 * Receives the dialog's button and window events. Each button click is reported through
 * actionPerformed with one of the ACTION codes below, and the raw event is passed as a plain
 * Object. Each DTMF code equals the char value of its key, so '0' is 0x30 and '*' is 0x2A. This
 * lets a key character be passed directly as an action code.
 */
package com.welrator.linphone;

public interface LinPhoneDialogListener {

    static final int ACTION_BUTTON_CTRL = 1;
    static final int ACTION_BUTTON_DEL = 2;
    static final int ACTION_BUTTON_VOLUP = 3;
    static final int ACTION_BUTTON_VOLDOWN = 4;
    static final int ACTION_BUTTON_VOLMUTE = 5;

    static final int ACTION_BUTTON_1 = 6;
    static final int ACTION_BUTTON_2 = 7;
    static final int ACTION_BUTTON_3 = 8;
    static final int ACTION_BUTTON_4 = 9;
    static final int ACTION_BUTTON_5 = 10;

    /**
     * The DTMF codes (0x23 to 0x39) do not overlap the button codes 1 to 10.
     */
    static final int ACTION_DTMF_0 = 0x30;
    static final int ACTION_DTMF_1 = 0x31;
    static final int ACTION_DTMF_2 = 0x32;
    static final int ACTION_DTMF_3 = 0x33;
    static final int ACTION_DTMF_4 = 0x34;
    static final int ACTION_DTMF_5 = 0x35;
    static final int ACTION_DTMF_6 = 0x36;
    static final int ACTION_DTMF_7 = 0x37;
    static final int ACTION_DTMF_8 = 0x38;
    static final int ACTION_DTMF_9 = 0x39;
    static final int ACTION_DTMF_STAR = 0x2A;
    static final int ACTION_DTMF_HASH = 0x23;

    void actionPerformed(int action, Object event);

    void windowOpened(Object event);

    void windowClosing(Object event);
}
