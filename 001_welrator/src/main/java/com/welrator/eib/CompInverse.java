/*
 * Reverses another comparator by passing its arguments in swapped order.
 */
package com.welrator.eib;

import java.util.Comparator;

public class CompInverse implements Comparator {

  private Comparator comp;

  public CompInverse(Comparator comp) {
    this.comp = comp;
  }

  public int compare(Object o1, Object o2) {

    return comp.compare(o2, o1);
  }
}
