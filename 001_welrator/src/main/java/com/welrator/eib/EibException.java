/*
 * Checked base exception for this package; its four constructors mirror those of Exception and
 * forward message and cause unchanged.
 */
package com.welrator.eib;

public class EibException extends Exception
{
  
  public EibException()
  {
    super();
  }
  
  public EibException( String message )
  {
    super( message );
  }

  public EibException( String message, Throwable cause )
  {
    super( message, cause );
  }
  
  public EibException( Throwable cause )
  {
    super( cause );
  }
  
}
