/*
 * Static helpers that compare loosely typed values. equals and distance convert the first value to
 * the type of the second before comparing. compare orders two Numbers, allowing a small tolerance
 * when either is floating point. No state is shared between the methods.
 */
package com.welrator.eib.ctrl;

import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

public class ComparatorHelper
{
  protected static final Logger log = Logger.getLogger(ComparatorHelper.class);


  /**
   * Converts value into the wrapper type of compareToValue through NativeTypeConverter, then calls
   * equals on compareToValue, so argument order matters. A non-null value against a null
   * compareToValue matches none of the type checks, as does any unlisted type, and both end in the
   * NullPointerException at the bottom.
   */
  public final static boolean equals(Object value, Object compareToValue)
  { if (value == compareToValue) // == identical objects
    { return true;
    }
    if (value == null) // != null cannot be equal to null
    { return false;
    }
    // Checked before the wrapper types, so two bus data objects are compared with equalsIgnoreType
    // rather than by conversion.
    if (compareToValue instanceof EibData && value instanceof EibData)
    { return ((EibData)compareToValue).equalsIgnoreType((EibData)value);
    }
    if (compareToValue instanceof Boolean)
    { return ((Boolean)compareToValue).equals(NativeTypeConverter.makeBoolean(value));
    }
    if (compareToValue instanceof Integer)
    { return ((Integer)compareToValue).equals(NativeTypeConverter.makeInteger(value));
    }
    if (compareToValue instanceof Double)
    { return ((Double)compareToValue).equals(NativeTypeConverter.makeDouble(value));
    }
    if (compareToValue instanceof String)
    { return ((String)compareToValue).equals(NativeTypeConverter.makeString(value));
    }
    if (compareToValue instanceof Byte)
    { return ((Byte)compareToValue).equals(NativeTypeConverter.makeByte(value));
    }
    if (compareToValue instanceof Character)
    { return ((Character)compareToValue).equals(NativeTypeConverter.makeCharacter(value));
    }
    if (compareToValue instanceof Short)
    { return ((Short)compareToValue).equals(NativeTypeConverter.makeShort(value));
    }
    if (compareToValue instanceof Long)
    { return ((Long)compareToValue).equals(NativeTypeConverter.makeLong(value));
    }
    if (compareToValue instanceof Float)
    { return ((Float)compareToValue).equals(NativeTypeConverter.makeFloat(value));
    }
    // no match found - should not be possible - BUG
    throw new NullPointerException("BUG! Comparator from " + value + " to " + compareToValue + " is not implemented yet!");
  }

  /**
   * Returns the absolute difference between value, converted to the type of compareToValue, and
   * compareToValue, as a double. Identical references give 0.0. A null value, a failed conversion
   * or an unlisted type gives NaN. Booleans give 0.0 when equal and Double.MAX_VALUE otherwise.
   * Example: Integer 7 against Integer 4 gives 3.0.
   */
  public final static double distance(Object value, Object compareToValue)
  { if (value == compareToValue) // == identical objects
    { return 0.0;
    }
    if (value == null) // != null cannot be equal to null
    { return Double.NaN;
    }
    if (compareToValue instanceof Boolean)
    { if (((Boolean)compareToValue).equals(NativeTypeConverter.makeBoolean(value)))
      { return 0.0;
      }
      return Double.MAX_VALUE;
    }
    if (compareToValue instanceof Integer)
    { Integer i = NativeTypeConverter.makeInteger(value);
      if (i != null)
      { return Math.abs((double)i.intValue() - ((Integer)compareToValue).intValue());
      }
      return Double.NaN;
    }
    if (compareToValue instanceof Double)
    { Double d = NativeTypeConverter.makeDouble(value);
      if (d != null)
      { return Math.abs(d.doubleValue() - ((Double)compareToValue).doubleValue());
      }
      return Double.NaN;
    }
    if (compareToValue instanceof Byte)
    { Byte b = NativeTypeConverter.makeByte(value);
      if (b != null)
      { return Math.abs((double)b.byteValue() - ((Byte)compareToValue).byteValue());
      }
      return Double.NaN;
    }
    if (compareToValue instanceof Character)
    { Character c = NativeTypeConverter.makeCharacter(value);
      if (c != null)
      { return Math.abs((double)c.charValue() - ((Character)compareToValue).charValue());
      }
      return Double.NaN;
    }
    if (compareToValue instanceof Short)
    { Short s = NativeTypeConverter.makeShort(value);
      if (s != null)
      { return Math.abs((double)s.shortValue() - ((Short)compareToValue).shortValue());
      }
      return Double.NaN;
    }
    if (compareToValue instanceof Long)
    { Integer i = NativeTypeConverter.makeInteger(value);
      if (i != null)
      { return Math.abs((double)i.intValue() - ((Long)compareToValue).longValue());
      }
      return Double.NaN;
    }
    if (compareToValue instanceof Float)
    { Float f = NativeTypeConverter.makeFloat(value);
      if (f != null)
      { return Math.abs((double)f.floatValue() - ((Float)compareToValue).floatValue());
      }
      return Double.NaN;
    }
    // no match found
    return Double.NaN;
  }

  /**
   * Orders two Numbers and returns only -1, 0 or 1. Null sorts below any non-null value, and two
   * nulls are equal.
   */
  public final static int compare(Number n1, Number n2)
  { if (n1 == null)
    { if (n2 == null)
      { return 0;
      } else
      { return -1;
      }
    } else
    { if (n2 == null)
      { return 1;
      }
    }
    // If either side is Float or Double, both are compared as doubles and values closer than
    // 0.0001 count as equal, so 2.00005 against 2 returns 0. A NaN difference fails every test and
    // also returns 0.
    if ((n1 instanceof Float) || (n1 instanceof Double) || (n2 instanceof Float) || (n2 instanceof Double))
    { double d1 = n1.doubleValue();
      double d2 = n2.doubleValue();
      if (Math.abs(d1 - d2) < 0.0001)
      { return 0;
      }
      if (d1 > d2)
      { return 1;
      }
      if (d1 < d2)
      { return -1;
      }
      return 0;
    }
    // All remaining Number types are compared by longValue.
    long l1 = n1.longValue();
    long l2 = n2.longValue();
    if (l1 > l2)
    { return 1;
    }
    if (l1 < l2)
    { return -1;
    }
    return 0;
  }
}
