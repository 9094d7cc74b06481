/*
 * Holds the variables of one scope and links to an enclosing frame. getVar searches this frame
 * first, then each parent in turn, so an inner declaration hides an outer one of the same name.
 * The slot map is only created when the first variable is declared, so empty frames carry no map.
 * As a NamespaceProvider it resolves names through getVar and never offers nested namespaces.
 */
package com.welrator.calc;

import java.util.HashMap;
import java.util.Iterator;

/** Calculator Variable Stack Frame */
public class StackFrame implements NamespaceProvider {
	/**
	 * Enclosing scope searched when a name is not found here; null marks the outermost frame.
	 */
	protected StackFrame parent = null;
	protected HashMap<String,StackSlot> slots = null;
	
	public StackFrame() {}
	public StackFrame(StackFrame parent) { this.parent = parent; }
	/**
	 * Lets StmtBlock hang its compile-time frame under whatever frame is current when it runs.
	 */
	protected void attachParent(StackFrame parent) { this.parent = parent; }
	
	public StackSlot getVar(String name) {
		if (slots != null && slots.containsKey(name)) return slots.get(name);
		if (parent != null) return parent.getVar(name); 
		return null;
	}
	
	/**
	 * The short overloads default the dimension to 0 and the initial value to null.
	 */
	public StackSlot declareVar(String name, Class clazz) { return declareVar(name, clazz, 0, null); }
	public StackSlot declareVar(String name, Class clazz, int dimension) { return declareVar(name, clazz, dimension, null);	}
	public StackSlot declareVar(String name, Class clazz, Object value) { return declareVar(name, clazz, 0, value); }
	
	public StackSlot declareVar(String name, Class clazz, int dimension, Object value) {
		// Declaring a name already in this frame replaces its slot. StmtVarDecl prevents that for
		// locals by checking isVarDeclaredInFrame first.
		if (slots==null) slots = new HashMap<String,StackSlot>();
		StackSlot slot = new StackSlot(name, clazz, dimension, value);
		slots.put(name, slot);
		return slot;
	}
	
	/**
	 * Checks this frame only, ignoring parents, so an inner block may still shadow an outer
	 * variable.
	 */
	public boolean isVarDeclaredInFrame(String name) { 
		if (slots != null) return slots.containsKey(name); 
		return false;
	}
	public int getSlotsCount() { 
		if (slots != null) return slots.size(); 
		return 0;
	}
	
	@Override
	public String toString() {
  	StringBuilder sb = new StringBuilder("Frame[ inherited=");
  	sb.append((parent!=null?"yes":"no"));
  	if (slots != null) {
  		Iterator<StackSlot> iter = slots.values().iterator();
  		while(iter.hasNext()) {  	
  			sb.append("\n  ");
  			sb.append(iter.next().toString());
  		}
  	}
  	sb.append(" ]");
  	return sb.toString();
	}

	/* NamespaceProvider interface */  
  public NamespaceProvider lookupNs(String name) { return null; }  
  public Expr lookup(String fullName) { return this.getVar(fullName); }
  public Expr lookup(ExprName exprName) { return this.getVar(exprName.getFullName()); }
}
