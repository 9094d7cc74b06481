/*
 * Maps a number from a source range onto a destination range along a straight line. The mode
 * decides what happens outside the source range: NONE extrapolates, CHECK_RANGE rejects the number
 * and LIMIT_RANGE clamps it. With source 0..100 and destination 0..10, an input of 50 gives 5.
 */
package com.welrator.eib;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

public class ConvLinear implements EibVirtualConverter {

  public static final int MODE_NONE = 0;
  public static final int MODE_CHECK_RANGE = 1;
  public static final int MODE_LIMIT_RANGE = 2;
  private double srcMin = 0.0d;
  private double srcMax = 100.0d;
  private double dstMin = 0.0d;
  private double dstMax = 100.0d;
  private int mode = MODE_NONE;

  public boolean isDataValid(Object data) {
    if (data == null) {
      return false;
    }

    Double dbl = NativeTypeConverter.makeDouble(data);
    if (dbl == null) {
      return false;
    }

    // A mode outside the three constants matches no case and falls through to false.
    switch (getMode()) {
      case MODE_NONE:
      case MODE_LIMIT_RANGE:
        return true;

      case MODE_CHECK_RANGE:
        // The range bounds are inclusive, so 0 and 100 are valid for source 0..100.
        if (getSrcMin() <= dbl && getSrcMax() >= dbl) {
          return true;
        }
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

    // An unknown mode matches no case here and converts like MODE_NONE.
    switch (getMode()) {
      case MODE_CHECK_RANGE:
        if (getSrcMin() > dbl || getSrcMax() < dbl) {
          return null;
        }
        break;

      case MODE_LIMIT_RANGE:
        // With source 0..100, 150 is clamped to 100, which then maps to the destination maximum.
        if (dbl < getSrcMin()) {
          dbl = new Double(getSrcMin());
        }

        if (dbl > getSrcMax()) {
          dbl = new Double(getSrcMax());
        }
        break;
    }

    double d = dbl.doubleValue() - getSrcMin();
    double dltSrc = getSrcMax() - getSrcMin();

    // A source span under 1e-5 would make the division blow up, so the midpoint of the destination
    // range is returned instead; destination 0..10 gives 5.
    if (Math.abs(dltSrc) < 1e-5) {
      return new Double((getDstMin() + getDstMax()) / 2);
    }

    // Scales the offset to a 0..1 fraction of the source span, then stretches it onto the
    // destination span and shifts it by the destination minimum.
    d /= dltSrc;
    d *= getDstMax() - getDstMin();
    d += getDstMin();
    return new Double(d);
  }

  public String getDisplayString() {
    return "Lin[" + srcMin + "->" + dstMin + ";" + srcMax + "->" + dstMax + "]";
  }

  public double getSrcMin() {
    return srcMin;
  }

  public void setSrcMin(double srcMin) {
    this.srcMin = srcMin;
  }

  public double getSrcMax() {
    return srcMax;
  }

  public void setSrcMax(double srcMax) {
    this.srcMax = srcMax;
  }

  public double getDstMin() {
    return dstMin;
  }

  public void setDstMin(double dstMin) {
    this.dstMin = dstMin;
  }

  public double getDstMax() {
    return dstMax;
  }

  public void setDstMax(double dstMax) {
    this.dstMax = dstMax;
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }
}
