/*
 * Maps names to either expressions or nested namespaces in a single HashMap. declareConst wraps a
 * value in the matching ExprConst type. declareVar wraps it in a VariableSlot tagged with the
 * boxed class. Both kinds end up in declareVar(String, Expr). Each lookup returns null unless the
 * stored entry has the kind it asks for. Reusing a name replaces the earlier entry of either kind.
 */
package com.welrator.calc;

import java.util.HashMap;

/** Calculator Simple Namespace implementation */
public class SimpleNamespace implements NamespaceProvider {
  /**
   * Holds both Expr and NamespaceProvider values, so one name cannot be a variable and a namespace
   * at once.
   */
  HashMap<String,Object> objects = new HashMap<String,Object>();
  public SimpleNamespace() {}

  public void declareConst(String name, boolean b) { this.declareVar(name, new ExprConstBoolean(b)); } 
  public void declareConst(String name, int i) { this.declareVar(name, new ExprConstInt(i)); }
  /**
   * A long is stored through ExprConstInt, the same type used for int.
   */
  public void declareConst(String name, long l) { this.declareVar(name, new ExprConstInt(l)); }
  public void declareConst(String name, char ch) { this.declareVar(name, new ExprConstChar(ch)); }
  public void declareConst(String name, double d) { this.declareVar(name, new ExprConstDouble(d)); }
  public void declareConst(String name, String s) { this.declareVar(name, new ExprConstString(s)); }
  public void declareConst(String name, Object o) { this.declareVar(name, new ExprConstObject(o)); }

  /**
   * Each primitive overload boxes its value and records the boxed class, so a variable declared
   * from an int is typed Integer.class.
   */
  public void declareVar(String name, boolean b) { this.declareVar(name, new VariableSlot(name,Boolean.class,Boolean.valueOf(b))); }
  public void declareVar(String name, int i) { this.declareVar(name, new VariableSlot(name,Integer.class,Integer.valueOf(i))); }
  public void declareVar(String name, long l) { this.declareVar(name, new VariableSlot(name,Long.class,Long.valueOf(l))); }
  public void declareVar(String name, char ch) { this.declareVar(name, new VariableSlot(name,Character.class,Character.valueOf(ch))); }
  public void declareVar(String name, double d) { this.declareVar(name, new VariableSlot(name,Double.class,Double.valueOf(d))); }
  /**
   * The cast selects the VariableSlot constructor that takes an Object initial value.
   */
  public void declareVar(String name, String s) { this.declareVar(name, new VariableSlot(name,String.class,(Object)s)); }
  public void declareVar(String name, Object o) { this.declareVar(name, new VariableSlot(name,java.lang.Object.class,o)); }

  /**
   * Every other declareVar overload ends here; a put on an existing name silently replaces it.
   */
  public void declareVar(String name, Expr expr) { objects.put(name, expr); }
  public void declareNamespace(String prefix, NamespaceProvider namespace) { objects.put(prefix, namespace); }

  /* NamespaceProvider interface */  
  public NamespaceProvider lookupNs(String name) { 
  	Object ns = objects.get(name);
  	// A name bound to an Expr gives null here, just as a missing name does.
  	if (ns instanceof NamespaceProvider) return (NamespaceProvider)ns;
  	else return null;
  }
  public Expr lookup(String name) { 
  	Object e = objects.get(name);
  	if (e instanceof Expr) return (Expr)e;
  	else return null; 
  }
  /**
   * Uses only the short name, whereas StackFrame looks up the full name.
   */
  public Expr lookup(ExprName exprName) { return this.lookup(exprName.getName()); }
}
