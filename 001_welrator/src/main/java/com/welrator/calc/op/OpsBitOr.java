/*
 * Implements bitwise inclusive OR for the expression calculator as stateless OperatorBinary
 * singletons, one for each kind of operand pair, and registers them under the "|" key with their
 * two operand classes. Each evaluate method casts its arguments without checking, so it must only
 * be reached for the class pairs it was registered with. Results follow Java's numeric promotion:
 * a Long operand gives a Long, otherwise an Integer, and Byte, Short or Character are never
 * returned.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstInt;

public class OpsBitOr {

	// (ExprConstInt, ExprConstInt)
	public static class OpBitOrExprConstIntExprConstInt implements OperatorBinary {
		/**
		 * Folds two constant operands by unwrapping each as a Number, ORing them and wrapping the
		 * result in a new ExprConstInt, so neither input is changed. The env argument is not used.
		 */
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstInt op1 = (ExprConstInt) operand1;
			ExprConstInt op2 = (ExprConstInt) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstInt res;
			// Widening to long when either side is Long keeps the upper 32 bits: 0x100000000L | 1
			// gives 0x100000001L, while two int constants 0x0F | 0xF0 stay int and give 255.
			if(res1 instanceof Long || res2 instanceof Long)
				res = new ExprConstInt(res1.longValue() | res2.longValue());
			else
				res = new ExprConstInt(res1.intValue() | res2.intValue());
			// Only the left operand is passed to setSourcePos, so the right operand's position is
			// not carried over.
			res.setSourcePos(op1);
			return res;
		}
	}
	final static OpBitOrExprConstIntExprConstInt opBitOrExprConstIntExprConstInt = new OpBitOrExprConstIntExprConstInt();

	// (Byte/Short/Integer, Byte/Short/Integer)
	public static class OpBitOrInt implements OperatorBinary {
		/**
		 * intValue sign-extends Byte and Short, so Byte -1 | Short 0x10 gives Integer -1, as
		 * Java's own int promotion would.
		 */
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Number res2 = (Number) operand2;
			return new Integer(res1.intValue() | res2.intValue());
		}
	}
	final static OpBitOrInt opBitOrInt = new OpBitOrInt();

	// (Byte/Short/Integer, Character)
	public static class OpBitOrIntChar implements OperatorBinary {
		/**
		 * charValue is zero-extended to int, so Byte 0x10 | 'A' (65) gives Integer 81.
		 */
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Character res2 = (Character) operand2;
			return new Integer(res1.intValue() | res2.charValue());
		}
	}
	final static OpBitOrIntChar opBitOrIntChar = new OpBitOrIntChar();

	// (Long, Long/Byte/Short/Integer) and (Byte/Short/Integer, Long)
	public static class OpBitOrLong implements OperatorBinary {
		/**
		 * Serves both operand orders. longValue sign-extends narrower operands, so Integer -1 |
		 * Long 0 gives Long -1, not 0xFFFFFFFFL.
		 */
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Number res2 = (Number) operand2;
			return new Long(res1.longValue() | res2.longValue());
		}
	}
	final static OpBitOrLong opBitOrLong = new OpBitOrLong();

	// (Long, Character)
	public static class OpBitOrLongChar implements OperatorBinary {
		/**
		 * The char is zero-extended to long: Long 0x100 | 'A' gives Long 321.
		 */
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Character res2 = (Character) operand2;
			return new Long(res1.longValue() | res2.charValue());
		}
	}
	final static OpBitOrLongChar opBitOrLongChar = new OpBitOrLongChar();

	// (Character, Character)
	public static class OpBitOrCharChar implements OperatorBinary {
		/**
		 * Two chars promote to int, so 'A' | ' ' (65 | 32) returns Integer 97 rather than the
		 * Character 'a'.
		 */
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Character res1 = (Character) operand1;
			Character res2 = (Character) operand2;
			return new Integer(res1.charValue() | res2.charValue());
		}
	}
	final static OpBitOrCharChar opBitOrCharChar = new OpBitOrCharChar();

	// (Character, Long/Byte/Short/Integer)
	public static class OpBitOrCharInt implements OperatorBinary {
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Character res1 = (Character) operand1;
			Number res2 = (Number) operand2;
			// This one class covers Character with every integer kind, so the result width is
			// picked here: a Long right operand gives a Long, and Byte, Short or Integer give an
			// Integer.
			if(res2 instanceof Long)
				return new Long(res1.charValue() | res2.longValue());
			else
				return new Integer(res1.charValue() | res2.intValue());
		}
	}
	final static OpBitOrCharInt opBitOrCharInt = new OpBitOrCharInt();

	/**
	 * Adds 26 ordered (left class, right class) entries, including the ExprConstInt pair used for
	 * constant folding. No pair with Float, Double or Boolean is registered here.
	 */
	public static void registerTo(OperatorFactory factory) {
		
		// (|) bitwise inclusive or (same as simple Java OR operator)
		// (ExprConstInt, ExprConstInt)
		factory.register("|", opBitOrExprConstIntExprConstInt, ExprConstInt.class, ExprConstInt.class);

		// (Byte, Byte/Short/Integer/Character)
		factory.register("|", opBitOrInt, Byte.class, Byte.class);
		factory.register("|", opBitOrInt, Byte.class, Short.class);
		factory.register("|", opBitOrInt, Byte.class, Integer.class);
		factory.register("|", opBitOrIntChar, Byte.class, Character.class);

		// (Short, Byte/Short/Integer/Character)
		factory.register("|", opBitOrInt, Short.class, Byte.class);
		factory.register("|", opBitOrInt, Short.class, Short.class);
		factory.register("|", opBitOrInt, Short.class, Integer.class);
		factory.register("|", opBitOrIntChar, Short.class, Character.class);

		// (Integer, Byte/Short/Integer/Character)
		factory.register("|", opBitOrInt, Integer.class, Byte.class);
		factory.register("|", opBitOrInt, Integer.class, Short.class);
		factory.register("|", opBitOrInt, Integer.class, Integer.class);
		factory.register("|", opBitOrIntChar, Integer.class, Character.class);

		// (Byte/Short/Integer, Long) - Byte, Short and Integer can be promoted to Long
		factory.register("|", opBitOrLong, Byte.class, Long.class);
		factory.register("|", opBitOrLong, Short.class, Long.class);
		factory.register("|", opBitOrLong, Integer.class, Long.class);

		// (Long, Long/Byte/Short/Integer/Character)
		factory.register("|", opBitOrLong, Long.class, Long.class);
		factory.register("|", opBitOrLong, Long.class, Byte.class);
		factory.register("|", opBitOrLong, Long.class, Short.class);
		factory.register("|", opBitOrLong, Long.class, Integer.class);
		factory.register("|", opBitOrLongChar, Long.class, Character.class);

		// (Character, Character/Long/Integer/Short/Byte)
		factory.register("|", opBitOrCharChar, Character.class, Character.class);
		factory.register("|", opBitOrCharInt, Character.class, Long.class);
		factory.register("|", opBitOrCharInt, Character.class, Integer.class);
		factory.register("|", opBitOrCharInt, Character.class, Short.class);
		factory.register("|", opBitOrCharInt, Character.class, Byte.class);

	}

}
