/*
 * A single no-op statement: the private constructor leaves EMPTY as the only instance, so
 * StmtBlock and StmtExprList can test for it by identity and drop it.
 */
package com.welrator.calc;

/** Calculator Empty Statement capable implementation class */
public final class StmtEmpty extends Stmt {
	public static final StmtEmpty EMPTY = new StmtEmpty();
  private StmtEmpty() { }

  public Stmt compileStmt(CompEnv env) { return StmtEmpty.EMPTY; }
  public ExecResult execute(CalcEnv env) { return ExecResult.NONE; }
  public String toString() { return "Empty[]"; }
}
