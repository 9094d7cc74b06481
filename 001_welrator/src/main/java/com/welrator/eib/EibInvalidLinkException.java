/*
 * Checked EibException subtype whose constructor forwards only a message.
 */
package com.welrator.eib;

public class EibInvalidLinkException extends EibException
{
  public EibInvalidLinkException( String message )
  {
    super( message );
  }
}
