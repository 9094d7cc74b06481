/*
 * Implements "<<" as three stateless OperatorBinary classes, which registerTo ties to operand
 * class pairs. A pair of ExprConstInt nodes folds into a new ExprConstInt that keeps the left
 * operand's source position, and runtime values shift in int or long. The width depends on the
 * left operand alone. The shift distance is reduced to an int, and Java masks it to its low 5 bits
 * for an int shift and its low 6 bits for a long shift.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstInt;

public class OpsShiftLeft {

	/*--------------- EXPRCONST INT OP EXPRCONST INT---------------*/
	
	public static class OpShiftLeftExprConstIntExprConstInt implements OperatorBinary
	{
		/**
		 * Only the left constant decides the width: a Long shifts in 64 bits and anything else in
		 * 32. With Integer 1 and a distance of 40, the int shift uses 40 & 31 = 8 and gives 256,
		 * while Long 1 << 40 gives 1099511627776.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstInt op1 = (ExprConstInt) operand1;
			ExprConstInt op2 = (ExprConstInt) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstInt res;
			if (res1 instanceof Long)
				res = new ExprConstInt(res1.longValue() << res2.intValue());
			else
				res = new ExprConstInt(res1.intValue() << res2.intValue());
			res.setSourcePos(op1);
			return res;
		}
	}
	static final OpShiftLeftExprConstIntExprConstInt opShiftLeftExprConstIntExprConstInt = new OpShiftLeftExprConstIntExprConstInt();

	/*--------------- INT OP INT---------------*/

	public static class OpShiftLeftInt implements OperatorBinary
	{
		/**
		 * The distance is read as a long and then narrowed with intValue(), so a Long distance is
		 * accepted; for example, Integer 3 << Long 2 gives 12.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Integer res1 = env.convertToInteger(operand1);
			Long res2 = env.convertToLong(operand2);
			return new Integer(res1.intValue() << res2.intValue());
		}
	}		

	static final OpShiftLeftInt opShiftLeftInt = new OpShiftLeftInt();

	/*--------------- LONG OP LONG---------------*/

	public static class OpShiftLeftLong implements OperatorBinary
	{
		/**
		 * The left value is handled as a long, so Long 1 << 63 yields Long.MIN_VALUE, and a
		 * distance of 64 masks to 0 and leaves the value unchanged.
		 */
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Long res1 = env.convertToLong(operand1);
			Long res2 = env.convertToLong(operand2);
			return new Long(res1.longValue() << res2.intValue());
		}
	}		

	static final OpShiftLeftLong opShiftLeftLong = new OpShiftLeftLong();

	/*--------------- REGISTER TO FACTORY---------------*/

	public static void registerTo(OperatorFactory factory)
	{
		factory.register("<<", opShiftLeftExprConstIntExprConstInt, ExprConstInt.class, ExprConstInt.class);			
		
		// Boolean, Byte, Short and Integer on the left each accept six right operand types,
		// Character and Long among them, and all of these use the int shift.
		factory.register("<<", opShiftLeftInt, Boolean.class, Boolean.class);
		factory.register("<<", opShiftLeftInt, Boolean.class, Byte.class);
		factory.register("<<", opShiftLeftInt, Boolean.class, Short.class);
		factory.register("<<", opShiftLeftInt, Boolean.class, Integer.class);
		factory.register("<<", opShiftLeftInt, Boolean.class, Character.class);
		factory.register("<<", opShiftLeftInt, Boolean.class, Long.class);
		
		factory.register("<<", opShiftLeftInt, Byte.class, Boolean.class);
		factory.register("<<", opShiftLeftInt, Byte.class, Byte.class);
		factory.register("<<", opShiftLeftInt, Byte.class, Short.class);
		factory.register("<<", opShiftLeftInt, Byte.class, Integer.class);
		factory.register("<<", opShiftLeftInt, Byte.class, Character.class);
		factory.register("<<", opShiftLeftInt, Byte.class, Long.class);
		
		factory.register("<<", opShiftLeftInt, Short.class, Boolean.class);
		factory.register("<<", opShiftLeftInt, Short.class, Byte.class);
		factory.register("<<", opShiftLeftInt, Short.class, Short.class);
		factory.register("<<", opShiftLeftInt, Short.class, Integer.class);
		factory.register("<<", opShiftLeftInt, Short.class, Character.class);
		factory.register("<<", opShiftLeftInt, Short.class, Long.class);
		
		factory.register("<<", opShiftLeftInt, Integer.class, Boolean.class);
		factory.register("<<", opShiftLeftInt, Integer.class, Byte.class);
		factory.register("<<", opShiftLeftInt, Integer.class, Short.class);
		factory.register("<<", opShiftLeftInt, Integer.class, Integer.class);
		factory.register("<<", opShiftLeftInt, Integer.class, Character.class);
		factory.register("<<", opShiftLeftInt, Integer.class, Long.class);
		
		// A Long left operand selects the 64-bit shift for the same six right operand types.
		factory.register("<<", opShiftLeftLong, Long.class, Boolean.class);
		factory.register("<<", opShiftLeftLong, Long.class, Byte.class);
		factory.register("<<", opShiftLeftLong, Long.class, Short.class);
		factory.register("<<", opShiftLeftLong, Long.class, Integer.class);
		factory.register("<<", opShiftLeftLong, Long.class, Long.class);
		factory.register("<<", opShiftLeftLong, Long.class, Character.class);		
	}	
}
