/*
 * Return statement with an optional value. A bare return, or a value that evaluates to null,
 * yields RETURN_VOID; any other value is wrapped in a new ExecResult, which Stmt.evaluate unwraps.
 */
package com.welrator.calc;

/** Calculator Return Statement implementation */
public class StmtReturn extends Stmt {
  Expr result = null;
  public StmtReturn() {}
  public StmtReturn(Expr result) {
    this.result = result;
  }
  public Stmt compileStmt(CompEnv env) throws CompileException {
  	if (result != null) result = result.compile(env);
  	return this;
  }
  public ExecResult execute(CalcEnv env) throws CalcException {
  	if (result == null) return ExecResult.RETURN_VOID;
  	Object r = result.evaluate(env);
  	// A null value therefore behaves exactly like a bare return.
  	if (r==null) return ExecResult.RETURN_VOID;
  	else return new ExecResult(r);
  }
  public String toString() {
    StringBuilder sb = new StringBuilder("Return[");
    if (result != null)	sb.append(result.toString());
    sb.append("]");
    return sb.toString();
  }
}
