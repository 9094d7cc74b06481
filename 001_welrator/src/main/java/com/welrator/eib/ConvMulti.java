/*
 * Holds one converter of each kind and sends conversion and validation to the one chosen by
 * convType. The others keep their settings while not in use, so switching back restores them. The
 * default type is NONE, which passes data through unchanged.
 */
package com.welrator.eib;

public class ConvMulti implements EibVirtualConverter {

  public static final int TYPE_NONE = 0;
  public static final int TYPE_BOOLEAN = 1;
  public static final int TYPE_LINEAR = 2;
  public static final int TYPE_LUT = 3;
  private static final int TYPE_MAX = 3;
  protected int convType = TYPE_NONE;
  protected ConvBoolean convBoolean = new ConvBoolean();
  protected ConvLinear convLinear = new ConvLinear();
  protected ConvLUT convLUT = new ConvLUT();

  public final boolean isDataValid(Object data) {
    return getConverter().isDataValid(data);
  }

  public final Object convertData(Object data) {
    return getConverter().convertData(data);
  }

  public int getConvType() {
    return convType;
  }

  /**
   * Values outside 0..3 are rejected with a NullPointerException and convType stays as it was.
   */
  public void setConvType(int type) {
    if (type < TYPE_NONE || type > TYPE_MAX) {
      throw new NullPointerException("BUG! BUG! BUG! Converter type is out of range!!!!");
    }

    convType = type;
  }

  /**
   * The final return covers any convType value that matches no case and gives the pass-through
   * converter.
   */
  public EibVirtualConverter getConverter() {
    switch (convType) {
      case TYPE_NONE:
        return ConvNone.INSTANCE;

      case TYPE_BOOLEAN:
        return convBoolean;

      case TYPE_LINEAR:
        return convLinear;

      case TYPE_LUT:
        return convLUT;
    }

    return ConvNone.INSTANCE;
  }

  public String getDisplayString() {
    return getConverter().getDisplayString();
  }
}
