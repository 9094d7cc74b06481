/*
 * Implements bitwise exclusive OR for the expression calculator with the same layout as the OR
 * operators. Each operator is a stateless, cast-only OperatorBinary singleton, and registerTo maps
 * it under "^" to the operand class pairs it handles. Operands are promoted as Java does, so a
 * result is a Long when a Long is involved and an Integer otherwise.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstInt;

public class OpsBitXOr {

	// (ExprConstInt, ExprConstInt)
	public static class OpBitXOrExprConstIntExprConstInt implements OperatorBinary {
		/**
		 * Folds two ExprConstInt operands into a new constant. Neither input is modified, and env
		 * is ignored.
		 */
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstInt op1 = (ExprConstInt) operand1;
			ExprConstInt op2 = (ExprConstInt) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstInt res;
			// Either Long forces a long XOR: Integer 1 ^ Long 0x100000000L gives 0x100000001L. Two
			// ints such as 5 ^ 3 stay int and give 6.
			if(res1 instanceof Long || res2 instanceof Long)
				res = new ExprConstInt(res1.longValue() ^ res2.longValue());
			else
				res = new ExprConstInt(res1.intValue() ^ res2.intValue());
			// Only the left operand is passed to setSourcePos, so the right operand's position is
			// dropped.
			res.setSourcePos(op1);
			return res;
		}
	}
	final static OpBitXOrExprConstIntExprConstInt opBitXOrExprConstIntExprConstInt = new OpBitXOrExprConstIntExprConstInt();

	// (Byte/Short/Integer, Byte/Short/Integer)
	public static class OpBitXOrInt implements OperatorBinary {
		/**
		 * Sign extension matters for XOR: Byte -1 ^ Integer 0xFF gives Integer -256, not 0.
		 */
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Number res2 = (Number) operand2;
			return new Integer(res1.intValue() ^ res2.intValue());
		}
	}
	final static OpBitXOrInt opBitXOrInt = new OpBitXOrInt();

	// (Byte/Short/Integer, Character)
	public static class OpBitXOrIntChar implements OperatorBinary {
		/**
		 * The char is zero-extended, so Byte -1 ^ 'A' (65) gives Integer -66.
		 */
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Character res2 = (Character) operand2;
			return new Integer(res1.intValue() ^ res2.charValue());
		}
	}
	final static OpBitXOrIntChar opBitXOrIntChar = new OpBitXOrIntChar();

	// (Long, Long/Byte/Short/Integer) and (Byte/Short/Integer, Long)
	public static class OpBitXOrLong implements OperatorBinary {
		/**
		 * Used for Long with Byte, Short or Integer in either order. Integer -1 ^ Long 0xFFFFFFFFL
		 * gives Long 0xFFFFFFFF00000000L, because -1 sign-extends to all 64 bits.
		 */
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Number res2 = (Number) operand2;
			return new Long(res1.longValue() ^ res2.longValue());
		}
	}
	final static OpBitXOrLong opBitXOrLong = new OpBitXOrLong();

	// (Long, Character)
	public static class OpBitXOrLongChar implements OperatorBinary {
		/**
		 * A char never widens to a negative value, so Long 0 ^ 'z' gives Long 122.
		 */
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Character res2 = (Character) operand2;
			return new Long(res1.longValue() ^ res2.charValue());
		}
	}
	final static OpBitXOrLongChar opBitXOrLongChar = new OpBitXOrLongChar();

	// (Character, Character)
	public static class OpBitXOrCharChar implements OperatorBinary {
		/**
		 * Two chars return an Integer: 'a' ^ ' ' is 97 ^ 32, returned as Integer 65, not as 'A'.
		 */
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Character res1 = (Character) operand1;
			Character res2 = (Character) operand2;
			return new Integer(res1.charValue() ^ res2.charValue());
		}
	}
	final static OpBitXOrCharChar opBitXOrCharChar = new OpBitXOrCharChar();

	// (Character, Long/Byte/Short/Integer)
	public static class OpBitXOrCharInt implements OperatorBinary {
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Character res1 = (Character) operand1;
			Number res2 = (Number) operand2;
			// The width depends on the right operand's runtime class, because this one operator is
			// registered for Character with Long as well as with Byte, Short and Integer.
			if(res2 instanceof Long)
				return new Long(res1.charValue() ^ res2.longValue());
			else
				return new Integer(res1.charValue() ^ res2.intValue());
		}
	}
	final static OpBitXOrCharInt opBitXOrCharInt = new OpBitXOrCharInt();

	/**
	 * Registers 26 ordered class pairs, including the ExprConstInt pair for constant folding.
	 * Pairs with Float, Double or Boolean are not covered, so this method provides no operator for
	 * them.
	 */
	public static void registerTo(OperatorFactory factory) {
		
		// (^) exclusive or (same as simple Java XOR operator)
		// (ExprConstInt, ExprConstInt)
		factory.register("^", opBitXOrExprConstIntExprConstInt, ExprConstInt.class, ExprConstInt.class);

		// (Byte, Byte/Short/Integer/Character)
		factory.register("^", opBitXOrInt, Byte.class, Byte.class);
		factory.register("^", opBitXOrInt, Byte.class, Short.class);
		factory.register("^", opBitXOrInt, Byte.class, Integer.class);
		factory.register("^", opBitXOrIntChar, Byte.class, Character.class);

		// (Short, Byte/Short/Integer/Character)
		factory.register("^", opBitXOrInt, Short.class, Byte.class);
		factory.register("^", opBitXOrInt, Short.class, Short.class);
		factory.register("^", opBitXOrInt, Short.class, Integer.class);
		factory.register("^", opBitXOrIntChar, Short.class, Character.class);

		// (Integer, Byte/Short/Integer/Character)
		factory.register("^", opBitXOrInt, Integer.class, Byte.class);
		factory.register("^", opBitXOrInt, Integer.class, Short.class);
		factory.register("^", opBitXOrInt, Integer.class, Integer.class);
		factory.register("^", opBitXOrIntChar, Integer.class, Character.class);

		// (Byte/Short/Integer, Long) - Byte, Short and Integer can be promoted to Long
		factory.register("^", opBitXOrLong, Byte.class, Long.class);
		factory.register("^", opBitXOrLong, Short.class, Long.class);
		factory.register("^", opBitXOrLong, Integer.class, Long.class);

		// (Long, Long/Byte/Short/Integer/Character)
		factory.register("^", opBitXOrLong, Long.class, Long.class);
		factory.register("^", opBitXOrLong, Long.class, Byte.class);
		factory.register("^", opBitXOrLong, Long.class, Short.class);
		factory.register("^", opBitXOrLong, Long.class, Integer.class);
		factory.register("^", opBitXOrLongChar, Long.class, Character.class);

		// (Character, Character/Long/Integer/Short/Byte)
		factory.register("^", opBitXOrCharChar, Character.class, Character.class);
		factory.register("^", opBitXOrCharInt, Character.class, Long.class);
		factory.register("^", opBitXOrCharInt, Character.class, Integer.class);
		factory.register("^", opBitXOrCharInt, Character.class, Short.class);
		factory.register("^", opBitXOrCharInt, Character.class, Byte.class);

	}

}
