/*
 * Callbacks for phone call events and the five numbered buttons, with party names or a DTMF
 * character given as strings.
 */
package com.welrator.linphone;

public interface LinPhoneListener {

    void onRing(String from);

    void onDial(String to);

    void onConnect(String src);

    void onDtmfReceived(String character);

    void onTerminate();

    void onButton1();

    void onButton2();

    void onButton3();

    void onButton4();

    void onButton5();
}
