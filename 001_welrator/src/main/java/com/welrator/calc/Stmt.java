/*
 * Base class for statements. Its final compile makes every statement compile through compileStmt,
 * so it yields a Stmt. evaluate returns a value only when execute reports a return.
 */
package com.welrator.calc;

/** Calculator Statement abstract base class */
public abstract class Stmt extends Expr {
	public final Expr compile(CompEnv env) throws CompileException {
		return this.compileStmt(env);
	}
	public abstract Stmt compileStmt(CompEnv env) throws CompileException;

	public Object evaluate(CalcEnv env) throws CalcException {
		ExecResult e = this.execute(env);
		// Break, continue and normal completion all evaluate to null.
		if (e.isReturn()) return e.getResult();
		return null;
	}
	public abstract ExecResult execute(CalcEnv env) throws CalcException;
}
