/*
 * Implements ">>" with three stateless OperatorBinary classes registered by operand class pair.
 * Constant ExprConstInt pairs fold into a new ExprConstInt at the left operand's source position.
 * Runtime values are read through env.castToInteger and env.castToLong and shifted in int or long
 * according to the left operand. The shift is arithmetic and copies the sign bit in, so -8 >> 1 is
 * -4.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstInt;

public class OpsShiftRight {

	/*--------------- EXPRCONST INT OP EXPRCONST INT---------------*/
	
	public static class OpShiftRightExprConstIntExprConstInt implements OperatorBinary
	{
		/**
		 * The width again follows only the left constant, and the distance is masked to 5 bits for
		 * int and 6 for long, so Integer 256 >> 33 shifts by 1 and gives 128.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstInt op1 = (ExprConstInt) operand1;
			ExprConstInt op2 = (ExprConstInt) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstInt res;
			if (res1 instanceof Long)
				res = new ExprConstInt(res1.longValue() >> res2.intValue());
			else
				res = new ExprConstInt(res1.intValue() >> res2.intValue());
			res.setSourcePos(op1);
			return res;
		}
	}
	static final OpShiftRightExprConstIntExprConstInt opShiftRightExprConstIntExprConstInt = new OpShiftRightExprConstIntExprConstInt();

	/*--------------- INT OP INT---------------*/

	public static class OpShiftRightInt implements OperatorBinary
	{
		/**
		 * The distance is read as a long and narrowed to int before the shift, and the result is
		 * always an Integer.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Integer res1 = env.castToInteger(operand1);
			Long res2 = env.castToLong(operand2);
			return new Integer(res1.intValue() >> res2.intValue());
		}
	}		

	static final OpShiftRightInt opShiftRightInt = new OpShiftRightInt();

	/*--------------- LONG OP LONG---------------*/

	public static class OpShiftRightLong implements OperatorBinary
	{
		/**
		 * Performs a 64-bit arithmetic shift of the left value; for example, Long -1024 >> 3 gives
		 * -128.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Long res1 = env.castToLong(operand1);
			Long res2 = env.castToLong(operand2);
			return new Long(res1.longValue() >> res2.intValue());
		}
	}		
	static final OpShiftRightLong opShiftRightLong = new OpShiftRightLong();

	/*--------------- REGISTER TO FACTORY---------------*/

	public static void registerTo(OperatorFactory factory)
	{
		factory.register(">>", opShiftRightExprConstIntExprConstInt, ExprConstInt.class, ExprConstInt.class);			
		
		// Byte, Short and Integer on the left each accept six right operand types and use the int
		// shift.
		factory.register(">>", opShiftRightInt, Byte.class, Boolean.class);
		factory.register(">>", opShiftRightInt, Byte.class, Byte.class);
		factory.register(">>", opShiftRightInt, Byte.class, Short.class);
		factory.register(">>", opShiftRightInt, Byte.class, Integer.class);
		factory.register(">>", opShiftRightInt, Byte.class, Character.class);
		factory.register(">>", opShiftRightInt, Byte.class, Long.class);
		
		factory.register(">>", opShiftRightInt, Short.class, Boolean.class);
		factory.register(">>", opShiftRightInt, Short.class, Byte.class);
		factory.register(">>", opShiftRightInt, Short.class, Short.class);
		factory.register(">>", opShiftRightInt, Short.class, Integer.class);
		factory.register(">>", opShiftRightInt, Short.class, Character.class);
		factory.register(">>", opShiftRightInt, Short.class, Long.class);
		
		factory.register(">>", opShiftRightInt, Integer.class, Boolean.class);
		factory.register(">>", opShiftRightInt, Integer.class, Byte.class);
		factory.register(">>", opShiftRightInt, Integer.class, Short.class);
		factory.register(">>", opShiftRightInt, Integer.class, Integer.class);
		factory.register(">>", opShiftRightInt, Integer.class, Character.class);
		factory.register(">>", opShiftRightInt, Integer.class, Long.class);
		
		// A Long left operand selects the 64-bit shift for the same six right operand types.
		factory.register(">>", opShiftRightLong, Long.class, Boolean.class);
		factory.register(">>", opShiftRightLong, Long.class, Byte.class);
		factory.register(">>", opShiftRightLong, Long.class, Short.class);
		factory.register(">>", opShiftRightLong, Long.class, Integer.class);
		factory.register(">>", opShiftRightLong, Long.class, Long.class);
		factory.register(">>", opShiftRightLong, Long.class, Character.class);		
	}	
}
