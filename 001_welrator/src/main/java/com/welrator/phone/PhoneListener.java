/*
 * Callbacks for call events, received DTMF digits and the five dialog buttons, registered on a
 * phone through PhoneIface.addListener.
 */
package com.welrator.phone;

public interface PhoneListener
{
  public void onRing(String aPhone);
  public void onDial(String aParty);
  public void onConnect(String aParty);
  public void onDtmfReceived(String dtmf);
  public void onTerminate();

  public void onButton1();
  public void onButton2();
  public void onButton3();
  public void onButton4();
  public void onButton5();
}
