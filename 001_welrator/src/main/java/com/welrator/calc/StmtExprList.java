/*
 * Runs a comma-separated list of expression statements in order. Used as an expression, it yields
 * the value of the last one, like a comma operator. Used as a statement, it discards that value.
 * Compilation drops entries that compile to nothing, but unlike StmtBlock it pushes no frame and
 * stays a list even when emptied.
 */
package com.welrator.calc;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.Vector;

/** Statement of Expressions List implementation */
public class StmtExprList extends Stmt {
  /* {statements} */
  Vector<StmtExpr> statements;
  public StmtExprList(Vector<StmtExpr> statements) {
    this.statements = statements;
  }
  public Object evaluate(CalcEnv env) throws CalcException {
    Iterator<StmtExpr> iter = statements.iterator();
    // An empty list evaluates to null.
    Object result = null;
    while(iter.hasNext()) {
      result = iter.next().evaluate(env);
    }
    return result;
  }
  
  public Stmt compileStmt(CompEnv env) throws CompileException {
    ListIterator<StmtExpr> iter = statements.listIterator();
    while(iter.hasNext()) {
    	Stmt compiledStmt = iter.next().compileStmt(env);
    	if (compiledStmt==null || compiledStmt == StmtEmpty.EMPTY) iter.remove();
    	else iter.set((StmtExpr)compiledStmt);
    }
    // Returned even when every entry was removed; running it then does nothing.
    return this;
  }

  public ExecResult execute(CalcEnv env) throws CalcException {
  	this.evaluate(env); // result is ignored 
  	return ExecResult.NONE;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    ListIterator<StmtExpr> iter = statements.listIterator();
    while(iter.hasNext()) {
      sb.append(iter.next());
      // Commas go only between entries, so "a,b" prints without a trailing separator.
      if (iter.hasNext()) sb.append(",");
    }
    return sb.toString();
  }
}
