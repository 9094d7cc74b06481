/*
 * Implements the unary "!" operator as stateless OperatorUnary classes, each with one static
 * instance that registerTo ties to the operand class it handles. At the expression level it
 * removes a double negation, rewrites a negated comparison into its complementary comparison, and
 * folds negated boolean, int or null constants into an ExprConstBoolean. The runtime operators
 * take boxed values and return Boolean.TRUE or Boolean.FALSE, so null and numeric zero negate to
 * true. New nodes built for comparisons and non-null constants copy the source position of the
 * operand they replace.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprBooleanGreater;
import com.welrator.calc.ExprBooleanGreaterOrEqual;
import com.welrator.calc.ExprBooleanLess;
import com.welrator.calc.ExprBooleanLessOrEqual;
import com.welrator.calc.ExprBooleanNot;
import com.welrator.calc.ExprConstBoolean;
import com.welrator.calc.ExprConstInt;
import com.welrator.calc.ExprConstNull;

public class OpsNot {
	
	/*--------------- ! ExprBooleanNot ---------------*/

	public static class OpNotExprBooleanNot implements OperatorUnary
	{
		/**
		 * Collapses !!x to x: the inner operand is returned as is, and no new node is created.
		 */
		public Object evaluate(CompEnv env, Object operand) {
			ExprBooleanNot op = (ExprBooleanNot) operand;
			return op.getOperand();
		}
	}

	static final OpNotExprBooleanNot opNotExprBooleanNot = new OpNotExprBooleanNot();
	
	/*--------------- ! ExprBooleanLess ---------------*/

	public static class OpNotExprBooleanLess implements OperatorUnary
	{
		public Object evaluate(CompEnv env, Object operand) {
			ExprBooleanLess op = (ExprBooleanLess) operand;
			// Rewrites !(a < b) as a >= b, with the same operands in the same order, so no
			// negation node remains.
			ExprBooleanGreaterOrEqual res = new ExprBooleanGreaterOrEqual(op.getOperand1(), op.getOperand2());
			res.setSourcePos(op);
			return res;
		}
	}		

	static final OpNotExprBooleanLess opNotExprBooleanLess = new OpNotExprBooleanLess();

	/*--------------- ! ExprBooleanLessOrEqual ---------------*/

	public static class OpNotExprBooleanLessOrEqual implements OperatorUnary
	{
		public Object evaluate(CompEnv env, Object operand) {
			ExprBooleanLessOrEqual op = (ExprBooleanLessOrEqual) operand;
			// Rewrites !(a <= b) as a > b.
			ExprBooleanGreater res = new ExprBooleanGreater(op.getOperand1(), op.getOperand2());
			res.setSourcePos(op);
			return res;
		}
	}		

	static final OpNotExprBooleanLessOrEqual opNotExprBooleanLessOrEqual = new OpNotExprBooleanLessOrEqual();

	/*--------------- ! ExprBooleanGreater ---------------*/

	public static class OpNotExprBooleanGreater implements OperatorUnary
	{
		public Object evaluate(CompEnv env, Object operand) {
			ExprBooleanGreater op = (ExprBooleanGreater) operand;
			// Rewrites !(a > b) as a <= b.
			ExprBooleanLessOrEqual res = new ExprBooleanLessOrEqual(op.getOperand1(), op.getOperand2());
			res.setSourcePos(op);
			return res;
		}
	}		

	static final OpNotExprBooleanGreater opNotExprBooleanGreater = new OpNotExprBooleanGreater();

	/*--------------- ! ExprBooleanGreaterOrEqual ---------------*/

	public static class OpNotExprBooleanGreaterOrEqual implements OperatorUnary
	{
		public Object evaluate(CompEnv env, Object operand) {
			ExprBooleanGreaterOrEqual op = (ExprBooleanGreaterOrEqual) operand;
			// Rewrites !(a >= b) as a < b; the four rewrites pair up as inverses, so negating
			// twice gives back the original comparison kind.
			ExprBooleanLess res = new ExprBooleanLess(op.getOperand1(), op.getOperand2());
			res.setSourcePos(op);
			return res;
		}
	}		

	static final OpNotExprBooleanGreaterOrEqual opNotExprBooleanGreaterOrEqual = new OpNotExprBooleanGreaterOrEqual();

	/*--------------- ! ExprConstBoolean ---------------*/

	public static class OpNotExprConstBoolean implements OperatorUnary
	{
		public Object evaluate(CompEnv env, Object operand) {
			ExprConstBoolean op = (ExprConstBoolean) operand;
			// The constant must be a Boolean, or this cast throws ClassCastException.
			Boolean res = (Boolean) op.getConst();
			ExprConstBoolean r = new ExprConstBoolean(!res.booleanValue());
			r.setSourcePos(op);
			return r;
		}
	}		

	static final OpNotExprConstBoolean opNotExprConstBoolean = new OpNotExprConstBoolean();

	/*--------------- ! ExprConstNull ---------------*/

	public static class OpNotExprConstNull implements OperatorUnary
	{
		public Object evaluate(CompEnv env, Object operand) {
			// Negating the null constant always folds to true, the same result the runtime null
			// handler gives.
			return new ExprConstBoolean(true);
		}
	}		

	static final OpNotExprConstNull opNotExprConstNull = new OpNotExprConstNull();

	/*--------------- ! ExprConstInt ---------------*/

	public static class OpNotExprConstInt implements OperatorUnary
	{
		/**
		 * Folds by C-style truth, where zero negates to true and any other value to false. A Long
		 * is tested in 64 bits, so 4294967296, whose low 32 bits are all zero, stays nonzero and
		 * folds to false.
		 */
		public Object evaluate(CompEnv env, Object operand) {
			ExprConstInt op = (ExprConstInt) operand;
			Number res = (Number) op.getConst();
			ExprConstBoolean r;
			if (res instanceof Long)
				r = new ExprConstBoolean(res.longValue() == 0);
			else
				r = new ExprConstBoolean(res.intValue() == 0);
			r.setSourcePos(op);
			return r;
		}
	}		

	static final OpNotExprConstInt opNotExprConstInt = new OpNotExprConstInt();

	/*--------------- ! NULL---------------*/

	public static class OpNotNull implements OperatorUnary
	{
		/**
		 * Returns TRUE only for a null reference.
		 */
		public Object evaluate(CompEnv env, Object operand) {
			if (operand == null)
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
	}		

	static final OpNotNull opNotNull = new OpNotNull();

	/*--------------- ! BOOLEAN---------------*/

	public static class OpNotBool implements OperatorUnary
	{
		public Object evaluate(CompEnv env, Object operand) {
			// A non-Boolean operand throws ClassCastException here, and a null operand would throw
			// NullPointerException on unboxing.
			Boolean res = (Boolean) operand;
			if (res.booleanValue() == true)
				return Boolean.FALSE;
			return Boolean.TRUE;
		}
	}		

	static final OpNotBool opNotBool = new OpNotBool();

	/*--------------- ! LONG---------------*/

	public static class OpNotLong implements OperatorUnary
	{
		/**
		 * Tests the full 64-bit value, so only an exact 0L yields TRUE.
		 */
		public Object evaluate(CompEnv env, Object operand) {
			Number res = (Number) operand;
			if (res.longValue() == 0)
				return Boolean.TRUE;
			return Boolean.FALSE;
		}
	}		

	static final OpNotLong opNotLong = new OpNotLong();

	/*--------------- ! INT---------------*/

	public static class OpNotInt implements OperatorUnary
	{
		/**
		 * Serves Integer, Short and Byte, whose values all fit in int, so intValue() keeps zero as
		 * zero and nonzero as nonzero.
		 */
		public Object evaluate(CompEnv env, Object operand) {
			Number res = (Number) operand;
			if (res.intValue() == 0)
				return Boolean.TRUE;
			return Boolean.FALSE;
		}
	}		

	static final OpNotInt opNotInt = new OpNotInt();

	/*--------------- REGISTER TO FACTORY---------------*/

	public static void registerTo(OperatorFactory factory)
	{
		factory.register("!", opNotExprBooleanNot, ExprBooleanNot.class);
		factory.register("!", opNotExprBooleanLess, ExprBooleanLess.class);
		factory.register("!", opNotExprBooleanLessOrEqual, ExprBooleanLessOrEqual.class);
		factory.register("!", opNotExprBooleanGreater, ExprBooleanGreater.class);
		factory.register("!", opNotExprBooleanGreaterOrEqual, ExprBooleanGreaterOrEqual.class);
		factory.register("!", opNotExprConstBoolean, ExprConstBoolean.class);
		factory.register("!", opNotExprConstNull, ExprConstNull.class);
		factory.register("!", opNotExprConstInt, ExprConstInt.class);
		
		// The null class key pairs opNotNull with a null operand.
		factory.register("!", opNotNull, null);
		
		factory.register("!", opNotBool, Boolean.class);
		
		factory.register("!", opNotLong, Long.class);
		
		factory.register("!", opNotInt, Integer.class);
		factory.register("!", opNotInt, Short.class);
		factory.register("!", opNotInt, Byte.class);	
	}	
	
}
