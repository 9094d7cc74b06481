/*
 * Conditional node choosing between two branch expressions by a condition, evaluating only the
 * chosen branch.
 */
package com.welrator.calc;

public class ExprCond extends Expr {

    Expr cond;
    Expr resTrue;
    Expr resFalse;
    public ExprCond(Expr cond,Expr resTrue,Expr resFalse) {
        this.cond = cond;
        this.resTrue = resTrue;
        this.resFalse = resFalse;
        this.setSourcePos(cond);
    }

    public Expr compile(CompEnv env) throws CompileException {
        cond = cond.compile(env);
        resTrue = resTrue.compile(env);
        resFalse = resFalse.compile(env);
        // With a constant boolean condition, compile returns the selected branch itself and drops
        // this node; the ExprConst test is already implied by the ExprConstBoolean one.
        if (cond instanceof ExprConst && (cond instanceof ExprConstBoolean))
            return ((ExprConstBoolean)cond).value.booleanValue() ? resTrue : resFalse;
        return this;
    }

    public Object evaluate(CalcEnv env) throws CalcException {
        Object res = cond.evaluate(env);
        // The condition value goes through castToBoolean; a null result raises an error instead of
        // picking a branch, so a condition such as a string that cannot be cast fails here.
        Boolean b = env.castToBoolean(res);
        if (b!=null) {
            if (b.booleanValue()) {
                return resTrue.evaluate(env);
            } else {
                return resFalse.evaluate(env);
            }
        } else
            throw new CalcException(this,
                                    "Cannot cast " + res +
                                    " to boolean!");

    }

    public String toString() {
        return "Cond[" + cond + "," + resTrue + "," + resFalse + "]";
    }

}
