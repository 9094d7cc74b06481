/*
 * Checked EibException subtype constructed only from a message string.
 */
package com.welrator.eib;

public class EibDuplicateNameException extends EibException
{
  public EibDuplicateNameException( String message )
  {
    super( message );
  }
}
