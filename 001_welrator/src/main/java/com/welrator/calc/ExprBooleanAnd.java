/*
 * Short-circuit logical AND over an operand list, folded at compile time when a leading constant
 * is false.
 */
package com.welrator.calc;

import com.welrator.calc.op.OperatorBinary;

public class ExprBooleanAnd extends ExprMulti {

    public ExprBooleanAnd(Expr e) {
        super(e);
    }

    protected final String getOperatorName() {
        return "&&";
    }

    protected final String getName() {
        return "And";
    }

    public Expr compile(CompEnv env) throws CompileException {
		super.compile(env);
        // Only the leading run of constant booleans is scanned: a false there turns the whole node
        // into the constant false, and the first non-constant operand stops the scan. E.g. [true,
        // false, x] folds to false, while [x, false] stays as is.
        for (int i=0;i<operands.size();i++) {
            Expr operand = operands.get(i);
            if (operand instanceof ExprConstBoolean) {
                if ((((ExprConstBoolean)operand).value.booleanValue()==false))
                    return new ExprConstBoolean(false);
            } else
                break;
        }
        return this;
    }


    public Object evaluate(CalcEnv env) throws CalcException {
        Object res = operands.firstElement().evaluate(env);
        for (int i=1;i<operands.size();i++) {
            // Before each next operand is evaluated, a Boolean false result so far ends
            // evaluation; a non-Boolean result is combined with the next value through the "&&"
            // operator found for the pair of value classes.
            if (res instanceof Boolean) {
                if (((Boolean)res).booleanValue()==false)
                    return Boolean.FALSE;
            }
            Object cur = operands.get(i).evaluate(env);
            Class cop1 = (res!=null?res.getClass():null);
            Class cop2 = (cur!=null?cur.getClass():null);
            OperatorBinary op = env.find(getOperatorName(),cop1,cop2);
            if (op!=null)
                res = op.evaluate(env,res,cur);
            else
                throw new CalcException(this,"Cannot find operator '"+getOperatorName()+"' for operand types "+cop1+","+cop2);
        }
        return res;
    }
}
