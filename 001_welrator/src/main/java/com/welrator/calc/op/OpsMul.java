/*
 * Implements the binary "*" operator as small stateless OperatorBinary classes, each held in one
 * static instance that registerTo hands to an OperatorFactory along with the operand class pairs
 * it serves. Two of them fold constant expression nodes into new constant nodes, and three
 * multiply boxed runtime values into a fresh Integer, Long or Double. The registered class pairs
 * choose the arithmetic width: small integral and Boolean pairs use int, pairs with a Long use
 * long, and the Float and Double pairs use double.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConst;
import com.welrator.calc.ExprConstDouble;
import com.welrator.calc.ExprConstInt;

public class OpsMul {
	
	/*--------------- EXPRCONST INT OP EXPRCONST INT---------------*/
	public static class OpMulExprConstInt implements OperatorBinary
	{
		/**
		 * Folds two integer constants, whose constants must be Numbers or the casts throw
		 * ClassCastException. If either value is a Long, the product is computed in long,
		 * otherwise in int, where overflow wraps: 65536 * 65536 gives 0 in int but 4294967296 when
		 * one side is a Long.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConst op1 = (ExprConst) operand1;
			ExprConst op2 = (ExprConst) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstInt res;
			if (res1 instanceof Long || res2 instanceof Long)
				res = new ExprConstInt(res1.longValue() * res2.longValue());
			else
				res = new ExprConstInt(res1.intValue() * res2.intValue());
			// The new constant takes the location of the left-hand operand.
			res.setSourcePos(op1);
			return res;
		}
	}
	/**
	 * The operators hold no state, so one shared instance serves every registration of its class.
	 */
	static final OpMulExprConstInt opMulExprConstInt = new OpMulExprConstInt();
	
	/*--------------- EXPRCONST DOUBLE OP EXPRCONST DOUBLE---------------*/

	public static class OpMulExprConstDouble implements OperatorBinary
	{
		/**
		 * Both constants go through env.convertToDouble first, which lets this single instance
		 * serve the double-double, double-int and int-double constant registrations; for example,
		 * 3 * 0.5 folds to 1.5.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConst op1 = (ExprConst) operand1;
			ExprConst op2 = (ExprConst) operand2;
			Double res1 = env.convertToDouble(op1.getConst());
			Double res2 = env.convertToDouble(op2.getConst());
			ExprConstDouble res = new ExprConstDouble(res1.doubleValue() * res2.doubleValue());
			res.setSourcePos(op1);
			return res;
		}
	}
	static final OpMulExprConstDouble opMulExprConstDouble = new OpMulExprConstDouble();
	
	/*--------------- INT OP INT---------------*/

	public static class OpMulInt implements OperatorBinary
	{
		/**
		 * Used for Boolean, Byte, Short and Integer pairs; the product is taken in int, so results
		 * outside the int range wrap.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Integer res1 = env.convertToInteger(operand1);
			Integer res2 = env.convertToInteger(operand2);
			return new Integer(res1.intValue() * res2.intValue());
		}
	}		

	static final OpMulInt opMulInt = new OpMulInt();

	/*--------------- LONG OP LONG---------------*/

	public static class OpMulLong implements OperatorBinary
	{
		/**
		 * Both sides are converted to long before multiplying; for example, Integer 3 * Long 5
		 * returns Long 15.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Long res1 = env.convertToLong(operand1);
			Long res2 = env.convertToLong(operand2);
			return new Long(res1.longValue() * res2.longValue());
		}
	}		

	static final OpMulLong opMulLong = new OpMulLong();

	/*--------------- DOUBLE OP DOUBLE---------------*/

	public static class OpMulDouble implements OperatorBinary
	{
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Double res1 = env.convertToDouble(operand1);
			Double res2 = env.convertToDouble(operand2);
			// The result is always a Double, so even Float * Float yields a Double rather than a
			// Float.
			return new Double(res1.doubleValue() * res2.doubleValue());
		}
	}		

	static final OpMulDouble opMulDouble = new OpMulDouble();

	/*--------------- REGISTER TO FACTORY---------------*/

	public static void registerTo(OperatorFactory factory)
	{
		factory.register("*", opMulExprConstInt, ExprConstInt.class, ExprConstInt.class);			
		factory.register("*", opMulExprConstDouble, ExprConstDouble.class, ExprConstDouble.class);
		factory.register("*", opMulExprConstDouble, ExprConstDouble.class, ExprConstInt.class);
		factory.register("*", opMulExprConstDouble, ExprConstInt.class, ExprConstDouble.class);
		
		// These sixteen entries cover every ordered pair drawn from Boolean, Byte, Short and
		// Integer.
		factory.register("*", opMulInt, Boolean.class, Boolean.class);
		factory.register("*", opMulInt, Boolean.class, Byte.class);
		factory.register("*", opMulInt, Boolean.class, Short.class);
		factory.register("*", opMulInt, Boolean.class, Integer.class);
		factory.register("*", opMulInt, Byte.class, Boolean.class);
		factory.register("*", opMulInt, Byte.class, Byte.class);
		factory.register("*", opMulInt, Byte.class, Short.class);
		factory.register("*", opMulInt, Byte.class, Integer.class);
		factory.register("*", opMulInt, Short.class, Boolean.class);
		factory.register("*", opMulInt, Short.class, Byte.class);
		factory.register("*", opMulInt, Short.class, Short.class);
		factory.register("*", opMulInt, Short.class, Integer.class);
		factory.register("*", opMulInt, Integer.class, Boolean.class);
		factory.register("*", opMulInt, Integer.class, Byte.class);
		factory.register("*", opMulInt, Integer.class, Short.class);
		factory.register("*", opMulInt, Integer.class, Integer.class);
		
		// A Long paired with Boolean, Byte, Short, Integer or Long, in either order, selects long
		// multiplication.
		factory.register("*", opMulLong, Boolean.class, Long.class);
		factory.register("*", opMulLong, Byte.class, Long.class);
		factory.register("*", opMulLong, Short.class, Long.class);
		factory.register("*", opMulLong, Integer.class, Long.class);
		factory.register("*", opMulLong, Long.class, Long.class);
		factory.register("*", opMulLong, Long.class, Boolean.class);
		factory.register("*", opMulLong, Long.class, Byte.class);
		factory.register("*", opMulLong, Long.class, Short.class);
		factory.register("*", opMulLong, Long.class, Integer.class);
		
		// Seven left types with Float on the right all use double multiplication.
		factory.register("*", opMulDouble, Boolean.class, Float.class);
		factory.register("*", opMulDouble, Byte.class, Float.class);
		factory.register("*", opMulDouble, Short.class, Float.class);
		factory.register("*", opMulDouble, Integer.class, Float.class);
		factory.register("*", opMulDouble, Long.class, Float.class);
		factory.register("*", opMulDouble, Float.class, Float.class);
		factory.register("*", opMulDouble, Double.class, Float.class);
		
		factory.register("*", opMulDouble, Boolean.class, Double.class);
		factory.register("*", opMulDouble, Byte.class, Double.class);
		factory.register("*", opMulDouble, Short.class, Double.class);
		factory.register("*", opMulDouble, Integer.class, Double.class);
		factory.register("*", opMulDouble, Long.class, Double.class);
		factory.register("*", opMulDouble, Float.class, Double.class);
		factory.register("*", opMulDouble, Double.class, Double.class);
		// Double or Float on the left with an integral right operand also maps to the double
		// operator.
		factory.register("*", opMulDouble, Double.class, Byte.class);
		factory.register("*", opMulDouble, Double.class, Short.class);
		factory.register("*", opMulDouble, Double.class, Integer.class);
		factory.register("*", opMulDouble, Double.class, Long.class);
		factory.register("*", opMulDouble, Float.class, Byte.class);
		factory.register("*", opMulDouble, Float.class, Short.class);
		factory.register("*", opMulDouble, Float.class, Integer.class);
		factory.register("*", opMulDouble, Float.class, Long.class);
		
	}	
	
}
