/*
 * Compiles to itself and executes as ExecResult.CONTINUE. Blocks skip their remaining statements
 * on it, and loops, which test only for break and return, go on to the next iteration.
 */
package com.welrator.calc;

/** Calculator StatementContinue implementation */
public class StmtContinue extends Stmt {
  public StmtContinue() {}

  public Stmt compileStmt(CompEnv env) { return this; }

  public ExecResult execute(CalcEnv env) {
    return ExecResult.CONTINUE;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("Continue[]");
    return sb.toString();
  }
}
