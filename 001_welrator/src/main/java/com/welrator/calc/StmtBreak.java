/*
 * Compiles to itself and executes as ExecResult.BREAK, which blocks pass upward until a StmtDo or
 * StmtFor loop stops on it.
 */
package com.welrator.calc;

/** Calculator StatementBreak implementation */
public class StmtBreak extends Stmt {
  public StmtBreak() {}

  public Stmt compileStmt(CompEnv env) { return this; }

  public ExecResult execute(CalcEnv env) {
    return ExecResult.BREAK;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("Break[]");
    return sb.toString();
  }
}
