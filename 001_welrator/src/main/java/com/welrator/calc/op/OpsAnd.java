/*
 * Implements "&&" for boolean constant nodes and for boxed Boolean values. The constant handler
 * folds two constant nodes into a new constant node at the left operand's position, and registerTo
 * binds both handlers to the factory.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstBoolean;

public class OpsAnd {

	public static class OpAndExprConstBooleanExprConstBoolean implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstBoolean op1 = (ExprConstBoolean) operand1;
			ExprConstBoolean op2 = (ExprConstBoolean) operand2;
			Boolean res1 = (Boolean) op1.getConst();
			Boolean res2 = (Boolean) op2.getConst();
			ExprConstBoolean res = new ExprConstBoolean(res1.booleanValue() && res2.booleanValue());
			res.setSourcePos(op1);
			return res;
		}
	}

	final static OpAndExprConstBooleanExprConstBoolean opAndExprConstBooleanExprConstBoolean = new OpAndExprConstBooleanExprConstBoolean();

	/**
	 * Both operands arrive already evaluated, so this handler does not short-circuit. It returns
	 * the shared Boolean.TRUE or Boolean.FALSE instance instead of allocating a new one.
	 */
	public static class OpAndBooleanBoolean implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Boolean res1 = (Boolean) operand1;
			Boolean res2 = (Boolean) operand2;
			if (res1.booleanValue() && res2.booleanValue())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
	}

	final static OpAndBooleanBoolean opAndBooleanBoolean = new OpAndBooleanBoolean();

	public static void registerTo(OperatorFactory factory) {
		factory.register("&&", opAndExprConstBooleanExprConstBoolean, ExprConstBoolean.class, ExprConstBoolean.class);
		factory.register("&&", opAndBooleanBoolean, Boolean.class, Boolean.class);
	}

}
