/*
 * A VariableSlot subtype used for variables held in StackFrame. Each constructor passes its
 * arguments straight to the matching VariableSlot constructor and adds nothing.
 */
package com.welrator.calc;

/** Calculator Simple Universal Stack Variable Slot implementation */
public class StackSlot extends VariableSlot {
  public StackSlot(String name, Class valueClass, Object initValue) { super(name, valueClass, initValue); }
  public StackSlot(String name, Class valueClass, int _dimension, Object initValue) { super(name, valueClass, _dimension, initValue); }
  public StackSlot(String name, Class valueClass) { super(name, valueClass); }
  public StackSlot(String name, Class valueClass, int _dimension) { super(name, valueClass, _dimension); }
  public StackSlot(String name) { super(name); }
}
