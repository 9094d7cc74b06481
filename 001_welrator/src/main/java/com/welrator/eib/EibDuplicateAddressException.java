/*
 * Checked EibException subtype whose single constructor passes a message to its superclass.
 */
package com.welrator.eib;

public class EibDuplicateAddressException extends EibException
{
  public EibDuplicateAddressException( String message )
  {
    super( message );
  }
}
