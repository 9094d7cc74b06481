package com.welrator.calc;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Calc environment for compilation and execution.
 *
 */
public class CalcEnv extends CompEnv implements NamespaceProvider {

	/**
	 * Top of the stack is the last element.
	 */
	LinkedList<StackFrame> stack = new LinkedList<StackFrame>();
	LinkedList<NamespaceProvider> namespaces = new LinkedList<NamespaceProvider>();

	/**
	 * Create and initialize Calc Environment.
	 */
	public CalcEnv() {
		super();
	}
	
	/**
	 * Create Calc Environment for a block
	 */
	public CalcEnv(CalcEnv env) {
		super(env);
		// Copies the parent's namespace list, so later adds or removes here do not affect the
		// parent.
		if (env != null) namespaces.addAll(env.namespaces);
	}

	/**
	 * Push new stack frame on the stack
	 */
	public StackFrame pushFrame() {
		return pushFrame(true); 
	}
	
	/**
	 * Push new stack frame on the stack
	 */
	public StackFrame pushFrame(boolean inherit) {
		// An inheriting frame is built from the current top, which is null on an empty stack.
		if (inherit) return pushFrame(new StackFrame(peekFrame()));
		else return pushFrame(new StackFrame());
	}
	
	/**
	 * Push existing stack frame on the stack.
	 */
	public StackFrame pushFrame(StackFrame frame) {
		stack.addLast(frame);
		return frame;
	}
	
	/**
	 * Peek at top of the stack
	 */
	public StackFrame peekFrame() {
		if (stack.isEmpty()) return null;
		return stack.getLast();
	}

	/**
	 * Remove frame from top of the stack.
	 */
	public StackFrame popFrame() {
		if (stack.isEmpty()) return null;
		return stack.removeLast();
	}

	/**
	 * Add namespace to this environment.
	 */
	public void addNamespace(NamespaceProvider namespace) {
		if (namespace == null) return;
		// Added first, so the newest namespace is searched before older ones.
		namespaces.addFirst(namespace);
	}

	/**
	 * Remove namespace from this environment.
	 */
	public void removeNamespace(NamespaceProvider namespace) {
		if (namespace == null) return;
		// Matches by identity and removes every occurrence, not just the first.
		Iterator<NamespaceProvider> iter = namespaces.iterator();
		while (iter.hasNext()) {
			if (iter.next() != namespace) continue;
			iter.remove();
		}
	}
	

	////////////////////////////////////////////////////////////////////////////////////////////////
	// NamespaceProvider implementation

	/**
	 * Lookup the namespace by name.
	 * 
	 */
	public NamespaceProvider lookupNs(String name) {
		// First namespace returning non-null wins, in most-recently-added order.
		Iterator<NamespaceProvider> iter = namespaces.iterator();
		while (iter.hasNext()) {
			NamespaceProvider ns = iter.next();
			NamespaceProvider result = ns.lookupNs(name);
			if (result != null) return result;
		}
		
		return null;
	}
	
	/**
	 * Lookup the variable by name.
	 * 
	 */
	public Expr lookup(String name) {
		// Check top stack frame first
		StackFrame topFrame = peekFrame();
		if (topFrame != null) {
			Expr result = topFrame.lookup(name);
			if (result != null) return result;
		}
		
		// Variables in the top frame shadow those of all namespaces.
		Iterator<NamespaceProvider> iter = namespaces.iterator();
		while (iter.hasNext()) {
			NamespaceProvider ns = iter.next();
			Expr result = ns.lookup(name);
			if (result != null) return result;
		}
		
		return null;
	}

	/**
	 * Lookup the variable by name.
	 * 
	 */
	public Expr lookup(ExprName exprName) {
		// Check top stack frame first
		StackFrame topFrame = peekFrame();
		if (topFrame != null) {
			Expr result = topFrame.lookup(exprName);
			if (result != null) return result;
		}
		
		Iterator<NamespaceProvider> iter = namespaces.iterator();
		while (iter.hasNext()) {
			NamespaceProvider ns = iter.next();
			Expr result = ns.lookup(exprName);
			if (result != null) return result;
		}
		
		return null;
	}
}
