/*
 * Turns a number into a boolean by comparing it with a threshold. Values at or above the threshold
 * give TRUE, or FALSE when inverted.
 */
package com.welrator.eib;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

public class ConvBoolean implements EibVirtualConverter {

  private double value;
  private boolean invert;

  public ConvBoolean() {
    value = 1;
    invert = false;
  }

  /**
   * Only data that NativeTypeConverter can turn into a Double counts as valid.
   */
  public boolean isDataValid(Object data) {
    if (data == null) {
      return false;
    }

    Double dbl = NativeTypeConverter.makeDouble(data);
    if (dbl != null) {
      return true;
    }

    return false;
  }

  public Object convertData(Object data) {
    if (data == null) {
      return null;
    }

    Double dbl = NativeTypeConverter.makeDouble(data);
    if (dbl == null) {
      return null;
    }

    // With threshold 1, input 0.5 gives FALSE and 1 gives TRUE; invert swaps both results.
    if (dbl >= getValue()) {
      if (getInvert()) {
        return Boolean.FALSE;
      } else {
        return Boolean.TRUE;
      }
    } else if (getInvert()) {
      return Boolean.TRUE;
    } else {
      return Boolean.FALSE;
    }
  }

  /**
   * Threshold 1 shows as "ToBool[1.0]", or "!Bool[1.0]" when inverted.
   */
  public String getDisplayString() {
    if (invert) {
      return "!Bool[" + value + "]";
    } else {
      return "ToBool[" + value + "]";
    }
  }

  public double getValue() {
    return value;
  }

  public void setValue(double value) {
    this.value = value;
  }

  public boolean getInvert() {
    return invert;
  }

  public void setInvert(boolean invert) {
    this.invert = invert;
  }
}
