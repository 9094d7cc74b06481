/*
 * Base node of the expression tree: compile may return a replacement node, evaluate computes a
 * value against a CalcEnv, and the two LValue hooks return null unless a subclass supports
 * assignment. Source line and column start at -1 and are copied from a token or from another node.
 */
package com.welrator.calc;

public abstract class Expr  {
    protected int sourceLine = -1;
    protected int sourceCol = -1;
    
    public LValue compileLValue(CompEnv env) throws CompileException {
        return null;
    }

    
    public Expr compile(CompEnv env) throws CompileException {
        return this;
    }
    
    public LValue evaluateLValue(CalcEnv env) throws CalcException  {
        return null;
    }


    
    public abstract Object evaluate(CalcEnv env) throws CalcException;
    protected void setSourcePos(Token t) {
        if(t!=null) {
            sourceLine = t.beginLine;
            sourceCol = t.beginColumn;
        }
    }
    public void setSourcePos(Expr e) {
        if(e!=null) {
            sourceLine = e.getSourceLine();
            sourceCol = e.getSourceCol();
        }
    }
    public int getSourceLine() {
        return sourceLine;
    }
    public int getSourceCol() {
        return sourceCol;
    }
}
