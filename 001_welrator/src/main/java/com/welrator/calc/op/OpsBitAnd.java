/*
 * Implements the bitwise "&" operator over integral operands, using the same scheme as the other
 * operator classes: one stateless handler for each operand combination, each held in a static
 * field and bound to class pairs in registerTo. The constant-node handler folds two integer
 * constants into a new constant node at the left operand's position. The runtime handlers take
 * boxed byte, short, int, long and char values. Results follow Java promotion: Integer unless a
 * Long is involved, in which case Long.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstInt;

public class OpsBitAnd {

	/**
	 * Switches to long arithmetic when either constant is a Long, and longValue sign-extends the
	 * int operand. So Integer -1 & Long 255 gives Long 255, and Integer -1 & Integer 255 gives
	 * Integer 255.
	 */
	public static class OpBitAndExprConstIntExprConstInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstInt op1 = (ExprConstInt) operand1;
			ExprConstInt op2 = (ExprConstInt) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstInt res;
			if (res1 instanceof Long || res2 instanceof Long)
				res = new ExprConstInt(res1.longValue() & res2.longValue());
			else
				res = new ExprConstInt(res1.intValue() & res2.intValue());
			res.setSourcePos(op1);
			return res;
		}
	}

	final static OpBitAndExprConstIntExprConstInt opBitAndExprConstIntExprConstInt = new OpBitAndExprConstIntExprConstInt();

	/**
	 * Covers every mix of byte, short and int. Byte -1 & Integer 15 gives Integer 15, because
	 * intValue sign-extends the byte to all ones.
	 */
	public static class OpBitAndInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Number res2 = (Number) operand2;
			return new Integer(res1.intValue() & res2.intValue());
		}
	}

	final static OpBitAndInt opBitAndInt = new OpBitAndInt();

	/**
	 * The char code is zero-extended, so the mask keeps only low bits: Integer 31 & 'A' (65) gives
	 * Integer 1.
	 */
	public static class OpBitAndIntChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Character res2 = (Character) operand2;
			return new Integer(res1.intValue() & res2.charValue());
		}
	}

	final static OpBitAndIntChar opBitAndIntChar = new OpBitAndIntChar();

	/**
	 * Used when either side is a Long; for example, Integer 6 & Long 3 gives Long 2.
	 */
	public static class OpBitAndLong implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Number res2 = (Number) operand2;
			return new Long(res1.longValue() & res2.longValue());
		}
	}

	final static OpBitAndLong opBitAndLong = new OpBitAndLong();

	public static class OpBitAndLongChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Character res2 = (Character) operand2;
			return new Long(res1.longValue() & res2.charValue());
		}
	}

	final static OpBitAndLongChar opBitAndLongChar = new OpBitAndLongChar();

	/**
	 * Two chars give an Integer, not a Character, so 'a' (97) & 'b' (98) gives Integer 96.
	 */
	public static class OpBitAndCharChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Character res1 = (Character) operand1;
			Character res2 = (Character) operand2;
			return new Integer(res1.charValue() & res2.charValue());
		}
	}

	final static OpBitAndCharChar opBitAndCharChar = new OpBitAndCharChar();

	/**
	 * The result type follows the right operand: a Long on the right gives a Long, and any other
	 * integral type gives an Integer.
	 */
	public static class OpBitAndCharInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Character res1 = (Character) operand1;
			Number res2 = (Number) operand2;
			if (res2 instanceof Long)
				return new Long(res1.charValue() & res2.longValue());
			else
				return new Integer(res1.charValue() & res2.intValue());
		}
	}

	final static OpBitAndCharInt opBitAndCharInt = new OpBitAndCharInt();

	/**
	 * Only integral pairs are bound, each call tying one handler to "&" for one left and right
	 * class pair. opBitAndCharInt serves all four integral types on the right of a char.
	 */
	public static void registerTo(OperatorFactory factory) {
		factory.register("&", opBitAndExprConstIntExprConstInt, ExprConstInt.class, ExprConstInt.class);

		factory.register("&", opBitAndInt, Byte.class, Byte.class);
		factory.register("&", opBitAndInt, Byte.class, Short.class);
		factory.register("&", opBitAndInt, Byte.class, Integer.class);
		factory.register("&", opBitAndIntChar, Byte.class, Character.class);

		factory.register("&", opBitAndInt, Short.class, Byte.class);
		factory.register("&", opBitAndInt, Short.class, Short.class);
		factory.register("&", opBitAndInt, Short.class, Integer.class);
		factory.register("&", opBitAndIntChar, Short.class, Character.class);

		factory.register("&", opBitAndInt, Integer.class, Byte.class);
		factory.register("&", opBitAndInt, Integer.class, Short.class);
		factory.register("&", opBitAndInt, Integer.class, Integer.class);
		factory.register("&", opBitAndIntChar, Integer.class, Character.class);

		factory.register("&", opBitAndLong, Byte.class, Long.class);
		factory.register("&", opBitAndLong, Short.class, Long.class);
		factory.register("&", opBitAndLong, Integer.class, Long.class);
		factory.register("&", opBitAndLong, Long.class, Long.class);

		factory.register("&", opBitAndLong, Long.class, Byte.class);
		factory.register("&", opBitAndLong, Long.class, Short.class);
		factory.register("&", opBitAndLong, Long.class, Integer.class);
		factory.register("&", opBitAndLongChar, Long.class, Character.class);

		factory.register("&", opBitAndCharChar, Character.class, Character.class);
		factory.register("&", opBitAndCharInt, Character.class, Long.class);
		factory.register("&", opBitAndCharInt, Character.class, Integer.class);
		factory.register("&", opBitAndCharInt, Character.class, Short.class);
		factory.register("&", opBitAndCharInt, Character.class, Byte.class);
	}

}
