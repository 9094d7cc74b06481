/*
 * Exception carrying only a message, with no extra state.
 */
package com.welrator.eib;

public class EibBusyLinkException extends EibException {

  public EibBusyLinkException(String message) {
    super(message);
  }
  
}
