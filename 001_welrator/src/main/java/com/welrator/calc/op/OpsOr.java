/*
 * Implements "||" for two operand pairs: two ExprConstBoolean nodes fold into a new constant that
 * keeps the first operand's source position, and two runtime Booleans yield Boolean.TRUE or
 * Boolean.FALSE. registerTo pairs each shared instance with its operand classes.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstBoolean;

public class OpsOr {
	
	/*--------------- EXPRCONST BOOLEAN OP EXPRCONST BOOLEAN---------------*/

	public static class OpOrExprConstBooleanExprConstBoolean implements OperatorBinary
	{
		/**
		 * Both constants are already known, so there is no short-circuit: the right constant is
		 * read even when the left one is true.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstBoolean op1 = (ExprConstBoolean) operand1;
			ExprConstBoolean op2 = (ExprConstBoolean) operand2;
			Boolean res1 = (Boolean) op1.getConst();
			Boolean res2 = (Boolean) op2.getConst();
			ExprConstBoolean res = new ExprConstBoolean(res1.booleanValue() || res2.booleanValue());
			res.setSourcePos(op1);
			return res;
		}
	}
	static final OpOrExprConstBooleanExprConstBoolean opOrExprConstBooleanExprConstBoolean = new OpOrExprConstBooleanExprConstBoolean();
	
	/*--------------- OP BOOLEAN BOOLEAN---------------*/

	public static class OpOrBooleanBoolean implements OperatorBinary
	{
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Boolean res1 = (Boolean) operand1;
			Boolean res2 = (Boolean) operand2;
			// Both operands must be non-null Booleans, since unboxing a null throws
			// NullPointerException before the test.
			if (res1.booleanValue() == true || res2.booleanValue() == true)
				return Boolean.TRUE;
			return Boolean.FALSE;
		}
	}		
	static final OpOrBooleanBoolean opOrBooleanBoolean = new OpOrBooleanBoolean();

	
	/*--------------- REGISTER TO FACTORY---------------*/

	public static void registerTo(OperatorFactory factory)
	{
		factory.register("||", opOrExprConstBooleanExprConstBoolean, ExprConstBoolean.class, ExprConstBoolean.class);			
		factory.register("||", opOrBooleanBoolean, Boolean.class, Boolean.class);
	}	
	
}
