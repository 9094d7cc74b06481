package com.welrator.calc;

/** Calculator Namespace Object interface */
public interface NamespaceProvider {
	/**
	 * Returns null when no nested namespace of that name exists.
	 */
	NamespaceProvider lookupNs(String name);  // lookup nested Namespace
	Expr lookup(String name);
	Expr lookup(ExprName exprName);
}
