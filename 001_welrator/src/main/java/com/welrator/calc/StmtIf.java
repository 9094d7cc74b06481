/*
 * If/else: the condition is evaluated once and must cast to Boolean. The chosen branch's
 * ExecResult is returned unchanged, so break, continue and return inside a branch reach the
 * enclosing block or loop. With no else branch, a false condition gives NONE.
 */
package com.welrator.calc;

/** Calculator IfElse Statement implementation class */
public class StmtIf extends Stmt {
  protected Expr expression;
  protected Stmt stmtTrue, stmtFalse;
  public StmtIf(Expr expression, Stmt stmtTrue, Stmt stmtFalse) {
    this.expression = expression;
    this.stmtTrue = stmtTrue;
    this.stmtFalse = stmtFalse;
  }

  /**
   * stmtTrue must be present; only stmtFalse is optional.
   */
  public Stmt compileStmt(CompEnv env) throws CompileException {
    expression = expression.compile(env);
    stmtTrue = stmtTrue.compileStmt(env);
    if (stmtFalse!=null) stmtFalse = stmtFalse.compileStmt(env);
    return this;
  }

  public ExecResult execute(CalcEnv env) throws CalcException {
    Object cond = expression.evaluate(env);
    Boolean b = env.castToBoolean(cond);
    // A null from castToBoolean means the value had no boolean reading, which is an error.
    if (b==null) throw new CalcException(this, "Cond Result "+cond+" cannot be cast to boolean!");
    
    // Unboxing the Boolean; for example, a condition of 1 > 2 runs stmtFalse, or gives NONE if
    // there is none.
    if (b==true) {
      return stmtTrue.execute(env);
    } else if (stmtFalse != null) {
      return stmtFalse.execute(env);
    } else 
    	return ExecResult.NONE;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("If[");
    sb.append(expression.toString());
    sb.append(",");
    sb.append(stmtTrue.toString());
    if (stmtFalse != null) {
      sb.append(",");
      sb.append(stmtFalse.toString());
    }
    sb.append("]");
    return sb.toString();
  }
}
