/*
 * Do-while loop: the body runs before the condition is first tested, so it runs at least once. A
 * break result ends the loop, and a return result is handed to the caller. A continue result falls
 * through to the condition test. The condition must cast to Boolean; a false result ends the loop
 * with NONE.
 */
package com.welrator.calc;

/** Calculator DoWhile Statement implementation class */
public class StmtDo extends Stmt {
  protected Expr expression;
  protected Stmt stmt;
  public StmtDo(Expr expression, Stmt stmt) {
    this.expression = expression;
    this.stmt = stmt;
  }

  /**
   * Replaces both parts with their compiled forms, which execute then uses.
   */
  public Stmt compileStmt(CompEnv env) throws CompileException {
    expression = expression.compile(env);
    stmt = stmt.compileStmt(env);
    return this;
  }

  public ExecResult execute(CalcEnv env) throws CalcException {
    for(;;) {
      ExecResult result = stmt.execute(env);
      if (result.isBreak()) break;
      if (result.isReturn()) return result;
      
      Object cond = expression.evaluate(env);
      Boolean b = env.castToBoolean(cond);
      // A condition that env.castToBoolean cannot convert gives null, which is reported as a
      // runtime error.
      if (b==null) throw new CalcException(this, "Cond Result "+cond+" cannot be cast to boolean!");
      if (b==false) break;
    }
    return ExecResult.NONE;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("Do[");
    sb.append(stmt);
    sb.append(",");
    sb.append(expression);
    sb.append("]");
    return sb.toString();
  }
}
