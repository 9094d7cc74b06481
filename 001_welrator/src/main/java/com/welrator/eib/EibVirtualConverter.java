/*
 * Serializable data transformation with a validity check and display text.
 */
package com.welrator.eib;

import java.io.Serializable;

public interface EibVirtualConverter extends Serializable
{
  boolean isDataValid( Object data );
  Object convertData( Object data );
  String getDisplayString();
}
