/*
 * Classic for loop. init runs once; then each pass tests the condition, runs the body, then runs
 * update. init, the condition and update may each be null; a missing condition loops until a break
 * or a return. No scope of its own is pushed, so variables declared in init go into the enclosing
 * frame. Trace of for(i=0;i<2;i++): i is 0, body, i becomes 1, body, i becomes 2, the condition is
 * false, and the loop ends.
 */
package com.welrator.calc;

/** Calculator ForLoop Statement implementation class */
public class StmtFor extends Stmt {
  protected Stmt init;
  protected Expr expression;
  protected Stmt update;
  protected Stmt body;
  public StmtFor(Stmt init, Expr expression, Stmt update, Stmt body) {
    this.init = init;
    this.expression = expression;
    this.update = update;
    this.body = body;
  }

  /**
   * body has no null check, so it must be supplied.
   */
  public Stmt compileStmt(CompEnv env) throws CompileException {
    if (init!=null) init = init.compileStmt(env);
    if (expression!=null) expression = expression.compile(env);
    if (update!=null) update = update.compileStmt(env);
    body = body.compileStmt(env);
  	return this;
  }

  public ExecResult execute(CalcEnv env) throws CalcException {
    // Init statements
    if (init != null) {
      ExecResult result = init.execute(env);
      // Only a return result from init stops the statement; other results are ignored.
      if (result.isReturn()) return result;
    }    
    for(;;) {
      // Calculate loop condition
      if (expression!=null) {
	      Object cond = expression.evaluate(env);
	      Boolean b = env.castToBoolean(cond);
	      // Same rule as StmtDo and StmtIf: a condition that cannot be cast to Boolean fails at
	      // runtime.
	      if (b==null) throw new CalcException(this, "Cond Result "+cond+" cannot be cast to boolean!");
	      if (b==false) break;
      }
            
      // Do body statements
      ExecResult result = body.execute(env);
      if (result.isBreak()) break;
      // A continue result reaches neither test, so update still runs before the next condition
      // check.
      if (result.isReturn()) return result;
      
      // update statements
      if (update != null) {
        result = update.execute(env);
        // Only a return result from update is acted on.
        if (result.isReturn()) return result;
      }
    }
    return ExecResult.NONE;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("For[");
    sb.append(init);
    sb.append(",");
    sb.append(expression);
    sb.append(",");
    sb.append(update);
    sb.append(",");
    sb.append(body);
    sb.append("]");
    return sb.toString();
  }
}
