/*
 * Maps numbers to values through a lookup table of half-open ranges [from, to) kept in list order.
 * The list is created lazily as one range covering the whole line with no value. addCase splits
 * the range that holds a point and delCase merges a range into its neighbour. Lookups scan the
 * list and use the first range that holds the number. All access to the list locks this object.
 */
package com.welrator.eib;

import com.welrator.eibbus.data.conv.NativeTypeConverter;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.ListIterator;

public class ConvLUT implements EibVirtualConverter {

  public static class LUTCase implements Serializable {

    /**
     * The defaults cover the whole real line; the outer class changes from, to and value directly.
     */
    double from = Double.NEGATIVE_INFINITY;
    double to = Double.POSITIVE_INFINITY;
    Object value = null;

    LUTCase(double _from, double _to, Object _value) {
      from = _from;
      to = _to;
      value = _value;
    }

    LUTCase(double _from, double _to) {
      from = _from;
      to = _to;
      value = null;
    }

    boolean contains(double point) {

      // The upper bound is excluded, so a point equal to to belongs to the next range; NaN is
      // never contained.
      if (from <= point && to > point) {
        return true;
      }

      return false;
    }

    public double getFrom() {
      return from;
    }

    public double getTo() {
      return to;
    }

    public Object getValue() {
      return value;
    }

    public void setValue(Object value) {
      this.value = value;
    }
  }
  protected LinkedList cases = null;

  public boolean isDataValid(Object data) {
    if (data == null) {
      return false;
    }

    Double dbl = NativeTypeConverter.makeDouble(data);
    if (dbl == null) {
      return false;
    }

    synchronized (this) {
      ListIterator iter = getCasesList().listIterator();
      while (iter != null && iter.hasNext()) {
        LUTCase cur = (LUTCase) iter.next();
        if (!cur.contains(dbl)) {
          continue;
        }

        // A number is valid only when the range that holds it has a value; the initial range has
        // none.
        if (cur.value != null) {
          return true;
        }

        return false;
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

    synchronized (this) {
      ListIterator iter = getCasesList().listIterator();
      while (iter != null && iter.hasNext()) {
        LUTCase cur = (LUTCase) iter.next();
        if (!cur.contains(dbl)) {
          continue;
        }

        // Returns the value of the first range that holds the number, which may be null.
        return cur.value;
      }
    }

    return null;
  }

  public String getDisplayString() {
    return "LUT[...]";
  }

  /**
   * Creates the default range only while cases is null; if every range is later deleted, the list
   * stays empty.
   */
  private synchronized LinkedList getCasesList() {
    if (cases == null) {
      cases = new LinkedList();
      cases.add(new LUTCase(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY));
    }

    return cases;
  }

  /**
   * Starting from [-inf,+inf), addCase(10,"A") shrinks that range to [-inf,10) and puts
   * [10,+inf)"A" after it. A later addCase(5,"C") gives [-inf,5), [5,10)"C", [10,+inf)"A".
   */
  public synchronized LUTCase addCase(double straightPoint, Object value) {
    ListIterator iter = getCasesList().listIterator();
    LUTCase result = null;

    while (iter != null && iter.hasNext()) {
      LUTCase cur = (LUTCase) iter.next();

      if (!cur.contains(straightPoint)) {
        continue;
      }

      // A point within 1e-7 of a range's start only replaces that range's value, so
      // addCase(10,"B") relabels [10,+inf).
      if (Math.abs(cur.from - straightPoint) < 1e-7) {
        cur.value = value;
        result = cur;
      } else {
        result = new LUTCase(straightPoint, cur.to, value);
        cur.to = straightPoint;
        iter.add(result);
      }

      break;
    }

    // This runs only when no range holds the point. A valueless range up to the point is put first
    // and a new range from the point to positive infinity is put last.
    if (result == null) {
      getCasesList().addFirst(new LUTCase(Double.NEGATIVE_INFINITY, straightPoint, null));
      result = new LUTCase(straightPoint, Double.POSITIVE_INFINITY, value);
      getCasesList().addLast(result);
    }

    return result;
  }

  /**
   * The removed range is absorbed by the previous range, whose upper bound is widened, or by the
   * next range, whose lower bound is widened, when there is no previous range.
   */
  public synchronized boolean delCase(LUTCase pointCase) {
    // Ranges are matched by identity; from [-inf,5), [5,10)"C", [10,+inf), deleting the middle
    // range stretches the first one to [-inf,10).
    ListIterator iter = getCasesList().listIterator();
    LUTCase prev = null;

    while (iter != null && iter.hasNext()) {
      LUTCase cur = (LUTCase) iter.next();

      if (cur == pointCase) {
        if (prev != null) {
          prev.to = pointCase.to;
        }

        iter.remove();

        if (prev == null && iter.hasNext()) {
          // After iter.remove, next() returns the range that followed the removed one.
          LUTCase next = (LUTCase) iter.next();
          next.from = pointCase.from;
        }

        return true;
      }

      prev = cur;
    }

    return false;
  }

  /**
   * Returns a snapshot array, but its elements are the live ranges, so setValue on one changes the
   * table.
   */
  public synchronized LUTCase[] getCases() {
    return (LUTCase[]) getCasesList().toArray(new LUTCase[getCasesList().size()]);
  }
}
