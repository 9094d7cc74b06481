/*
 * Checked EibException subtype; its one constructor forwards a message string unchanged.
 */
package com.welrator.eib;

public class EibDuplicateLinkException extends EibException
{
  public EibDuplicateLinkException( String message )
  {
    super( message );
  }
}
