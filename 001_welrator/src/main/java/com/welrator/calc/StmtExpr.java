package com.welrator.calc;

/** Calculator Expression Statement implementation class */
public class StmtExpr extends Stmt {
  protected Expr expression;
  public StmtExpr(Expr expression) {
    this.expression = expression;
    // Takes the expression's source position so errors point at the expression itself.
    this.setSourcePos(expression);
  }
  
  /* evaluate should return expression value, even if also used as Statement */
  public Object evaluate(CalcEnv env) throws CalcException {
    return expression.evaluate(env);
  }

  public Stmt compileStmt(CompEnv env) throws CompileException {
    expression = expression.compile(env);
    return this;
  }

  public ExecResult execute(CalcEnv env) throws CalcException {
    expression.evaluate(env);  // result is ignored
    return ExecResult.NONE;
  }

  public String toString() {
    return expression.toString();
  }
}
