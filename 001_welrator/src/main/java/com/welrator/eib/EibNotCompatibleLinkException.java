/*
 * Checked EibException subtype built from a message passed to its superclass.
 */
package com.welrator.eib;

public class EibNotCompatibleLinkException extends EibException
{
  public EibNotCompatibleLinkException( String message )
  {
    super( message );
  }
}
