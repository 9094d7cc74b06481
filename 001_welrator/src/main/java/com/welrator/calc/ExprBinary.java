/*
 * Base for two-operand nodes, where subclasses supply only the operator symbol and display name.
 * Compilation compiles both operands, then asks the CompEnv for an operator matching the operand
 * node classes; if one exists and returns an Expr, that node replaces this one, otherwise the work
 * is left to evaluation. At evaluation the operator is looked up again, this time by the classes
 * of the runtime values.
 */
package com.welrator.calc;

import com.welrator.calc.op.OperatorBinary;

public abstract class ExprBinary extends Expr {

    protected Expr operand1;
    protected Expr operand2;
    public ExprBinary(Expr operand1,Expr operand2) {
        this.operand1 = operand1;
        this.operand2 = operand2;
        setSourcePos(operand1);
    }

    public final Expr getOperand1() {
        return operand1;
    }
    public final Expr getOperand2() {
        return operand2;
    }

    protected abstract String getOperatorName();
    protected abstract String getName();

	
    public Expr compile(CompEnv env) throws CompileException {
        operand1 = operand1.compile(env);
        operand2 = operand2.compile(env);
        try {
            // The lookup here uses the classes of the compiled operand nodes, such as two constant
            // nodes, not the classes of values.
            OperatorBinary op = env.find(getOperatorName(),operand1.getClass(),operand2.getClass());
            if (op==null)
                return this; // operation will be done in evaluation time!
            Expr res = (Expr)op.evaluate(env,operand1,operand2);
            if (res==null)
                return this; // return this expression. operation will be done in evaluation time!
            else
                return res;
        } catch (CalcException ce) {
            // The failing node from the CalcException is kept when present so the error points at
            // the right source position.
            throw new CompileException(ce.getFailExpr()!=null?ce.getFailExpr():this,ce.getMessage());
        }
    }

    public Object evaluate(CalcEnv env) throws CalcException {
        Object op1 = operand1.evaluate(env);
        Object op2 = operand2.evaluate(env);
        // A null value is passed as a null class, leaving env.find to match or reject it.
        Class cop1 = (op1!=null?op1.getClass():null);
        Class cop2 = (op2!=null?op2.getClass():null);
        OperatorBinary op = env.find(getOperatorName(),cop1,cop2);
        if (op!=null) {
            return op.evaluate(env,op1,op2);
        }
        throw new CalcException(this,"Cannot find operator '"+getOperatorName()+"' for operand types "+cop1+","+cop2);

    }

    public String toString() {
        return getName()+"[" + operand1 + "," + operand2 + "]";
    }
}
