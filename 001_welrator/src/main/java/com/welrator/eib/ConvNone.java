/*
 * Converter that passes data through unchanged, accepts any data and has no display text; one
 * shared instance is provided.
 */
package com.welrator.eib;

public class ConvNone implements EibVirtualConverter {

  public static final EibVirtualConverter INSTANCE = new ConvNone();

  public boolean isDataValid(Object data) {
    return true;
  }

  public Object convertData(Object data) {
    return data;
  }

  public String getDisplayString() {
    return "";
  }
}
