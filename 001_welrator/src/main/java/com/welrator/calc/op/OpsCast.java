/*
 * Implements the "cast" operator. Each OperatorBinary converts its first operand to one target
 * type and never reads the second operand or env, so one singleton per target serves every source
 * class. registerTo maps each source class to both the boxed and the primitive target class,
 * always with the same operator. Conversions follow Java's narrowing and widening casts on the
 * boxed value, with 1 and 0 for Boolean sources and a nonzero test for Boolean targets. A source
 * type that an operator does not handle gives null.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.tp.comp.Color;

public class OpsCast {

	// ********** Boolean **********
	// (Boolean/Byte/Short/Integer/Long/Character, Boolean.class)
	public static class OpCastBoolean implements OperatorBinary {
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// A Boolean is returned as is. Other types are tested in turn and compared with zero,
			// so Integer 5 and Character 'x' become true and Long 0 becomes false.
			if(operand1 instanceof Boolean)
				return operand1;
			if(operand1 instanceof Byte)
				return ((Byte)operand1).byteValue() != 0;
			if(operand1 instanceof Short)
				return ((Short)operand1).shortValue() != 0;
			if(operand1 instanceof Integer)
				return ((Integer)operand1).intValue() != 0;
			if(operand1 instanceof Long)
				return ((Long)operand1).longValue() != 0;
			if(operand1 instanceof Character)
				return ((Character)operand1).charValue() != 0;
			// Float, Double and any other class reach this null. registerTo registers none of them
			// for a Boolean target.
			return null;
		}
	}
	final static OpCastBoolean opCastBoolean = new OpCastBoolean();

	// ********** Byte **********
	// (Boolean/Byte/Short/Integer/Long/Float/Double/Character, Byte.class)
	public static class OpCastByte implements OperatorBinary {
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// The (byte) casts on both branches give the conditional the type byte, so the boxed
			// result is a Byte and not an Integer.
			if(operand1 instanceof Boolean)
				return ((Boolean)operand1).booleanValue() ? (byte)1 : (byte)0;
			// An existing Byte is returned unchanged, and no new box is made.
			if(operand1 instanceof Byte)
				return operand1;
			// byteValue keeps the low 8 bits of integer types, so Integer 300 gives 44 and Short
			// -129 gives 127. Float and Double are first truncated toward zero, so Double 3.9
			// gives 3.
			if(operand1 instanceof Number)
				return ((Number)operand1).byteValue();
			// The final (byte) cast keeps the char's low 8 bits: 'A' (65) gives 65, and a char of
			// 321 also gives 65.
			if(operand1 instanceof Character)
				return (byte)(((Character)operand1).charValue() & (byte)0xFF);
			return null;
		}
	}
	final static OpCastByte opCastByte = new OpCastByte();

	// ********** Short **********
	// (Boolean/Byte/Short/Integer/Long/Float/Double/Character, Short.class)
	public static class OpCastShort implements OperatorBinary {
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// The (short) casts keep the conditional's type short, so the box is a Short.
			if(operand1 instanceof Boolean)
				return ((Boolean)operand1).booleanValue() ? (short)1 : (short)0;
			if(operand1 instanceof Short)
				return operand1;
			// shortValue keeps the low 16 bits: Integer 70000 gives 4464, and Long 65535 gives -1.
			if(operand1 instanceof Number)
				return ((Number)operand1).shortValue();
			// A char above 32767 wraps to a negative value, so 65535 becomes -1.
			if(operand1 instanceof Character)
				return (short)((Character)operand1).charValue();
			return null;
		}
	}
	final static OpCastShort opCastShort = new OpCastShort();

	// ********** Integer **********
	// (Boolean/Byte/Short/Integer/Long/Float/Double/Character/Color, Integer.class)
	public static class OpCastInt implements OperatorBinary {
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			if(operand1 instanceof Boolean)
				return ((Boolean)operand1).booleanValue() ? 1 : 0;
			if(operand1 instanceof Integer)
				return operand1;
			// Covers Byte, Short, Long, Float and Double. Long 0x100000001L gives 1, Double 2.7
			// gives 2 because intValue truncates toward zero, and NaN gives 0.
			if(operand1 instanceof Number)
				return ((Number)operand1).intValue();
			if(operand1 instanceof Character)
				return (int)((Character)operand1).charValue();
			// A Color is converted by reading its argb field. OpCastByte, OpCastShort and
			// OpCastFloat have no matching branch.
			if(operand1 instanceof Color)
				return Integer.valueOf(((Color)operand1).argb);
			return null;
		}
	}
	final static OpCastInt opCastInt = new OpCastInt();

	// ********** Long **********
	// (Boolean/Byte/Short/Integer/Long/Float/Double/Character/Color, Long.class)
	public static class OpCastLong implements OperatorBinary {
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// The 1L and 0L literals make the boxed result a Long.
			if(operand1 instanceof Boolean)
				return ((Boolean)operand1).booleanValue() ? 1L : 0L;
			if(operand1 instanceof Long)
				return operand1;
			// Integer -1 sign-extends to -1L. Double 1e30 clamps to Long.MAX_VALUE, as Java's
			// double-to-long conversion does.
			if(operand1 instanceof Number)
				return ((Number)operand1).longValue();
			// Chars are zero-extended, so 65535 gives 65535L.
			if(operand1 instanceof Character)
				return (long)((Character)operand1).charValue();
			if(operand1 instanceof Color)
				return Long.valueOf(((Color)operand1).argb);
			return null;
		}
	}
	final static OpCastLong opCastLong = new OpCastLong();

	// ********** Float **********
	// (Boolean/Byte/Short/Integer/Long/Float/Double/Character, Float.class)
	public static class OpCastFloat implements OperatorBinary {
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			// The 1F and 0F literals keep the result a Float.
			if(operand1 instanceof Boolean)
				return ((Boolean)operand1).booleanValue() ? 1F : 0F;
			if(operand1 instanceof Float)
				return operand1;
			// floatValue can round: Integer 16777217 gives 1.6777216E7, because a float has a
			// 24-bit significand. A Double outside the float range becomes infinity.
			if(operand1 instanceof Number)
				return ((Number)operand1).floatValue();
			if(operand1 instanceof Character)
				return (float)((Character)operand1).charValue();
			return null;
		}
	}
	final static OpCastFloat opCastFloat = new OpCastFloat();

	// ********** Double **********
	// (Boolean/Byte/Short/Integer/Long/Float/Double/Character/Color, Double.class)
	public static class OpCastDouble implements OperatorBinary {
		@Override
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			if(operand1 instanceof Boolean)
				return ((Boolean)operand1).booleanValue() ? 1D : 0D;
			if(operand1 instanceof Double)
				return operand1;
			// Float 0.1f widens to 0.10000000149011612, the exact value of that float, not 0.1.
			if(operand1 instanceof Number)
				return ((Number)operand1).doubleValue();
			if(operand1 instanceof Character)
				return (double)((Character)operand1).charValue();
			// Color goes through argb here, as it does in the Integer and Long casts.
			if(operand1 instanceof Color)
				return Double.valueOf(((Color)operand1).argb);
			return null;
		}
	}
	final static OpCastDouble opCastDouble = new OpCastDouble();

	// ********** Register all operators for cast **********
	public static void registerTo(OperatorFactory factory) {

		// ********** Boolean **********
		// from Boolean: (identity)
		factory.register("cast", opCastBoolean, Boolean.class, Boolean.class);

		// from numeric: (false means 0, true otherwise)
		factory.register("cast", opCastBoolean, Byte.class, Boolean.class);
		factory.register("cast", opCastBoolean, Short.class, Boolean.class);
		factory.register("cast", opCastBoolean, Integer.class, Boolean.class);
		factory.register("cast", opCastBoolean, Long.class, Boolean.class);

		// from Character: (false means 0 as char, true otherwise)
		factory.register("cast", opCastBoolean, Character.class, Boolean.class);

		// from Boolean/Byte/Short/Integer/Long/Character to primitive boolean
		factory.register("cast", opCastBoolean, Boolean.class, boolean.class);
		// Primitive targets reuse the boxed operator. The second registered class only selects the
		// entry, and evaluate never reads it.
		factory.register("cast", opCastBoolean, Byte.class, boolean.class);
		factory.register("cast", opCastBoolean, Short.class, boolean.class);
		factory.register("cast", opCastBoolean, Integer.class, boolean.class);
		factory.register("cast", opCastBoolean, Long.class, boolean.class);
		factory.register("cast", opCastBoolean, Character.class, boolean.class);

		// ********** Byte **********
		factory.register("cast", opCastByte, Boolean.class, Byte.class);
		// Identity pairs such as Byte to Byte are registered too. They return the operand
		// unchanged.
		factory.register("cast", opCastByte, Byte.class, Byte.class);
		factory.register("cast", opCastByte, Short.class, Byte.class);
		factory.register("cast", opCastByte, Integer.class, Byte.class);
		factory.register("cast", opCastByte, Long.class, Byte.class);
		factory.register("cast", opCastByte, Float.class, Byte.class);
		factory.register("cast", opCastByte, Double.class, Byte.class);
		// Character to Byte keeps only the low 8 bits of the char's code.
		factory.register("cast", opCastByte, Character.class, Byte.class);

		// to primitive byte:
		factory.register("cast", opCastByte, Boolean.class, byte.class);
		factory.register("cast", opCastByte, Byte.class, byte.class);
		factory.register("cast", opCastByte, Short.class, byte.class);
		factory.register("cast", opCastByte, Integer.class, byte.class);
		factory.register("cast", opCastByte, Long.class, byte.class);
		factory.register("cast", opCastByte, Float.class, byte.class);
		factory.register("cast", opCastByte, Double.class, byte.class);
		factory.register("cast", opCastByte, Character.class, byte.class);

		// ********** Short **********
		factory.register("cast", opCastShort, Boolean.class, Short.class);
		factory.register("cast", opCastShort, Byte.class, Short.class);
		factory.register("cast", opCastShort, Short.class, Short.class);
		factory.register("cast", opCastShort, Integer.class, Short.class);
		factory.register("cast", opCastShort, Long.class, Short.class);
		factory.register("cast", opCastShort, Float.class, Short.class);
		factory.register("cast", opCastShort, Double.class, Short.class);
		factory.register("cast", opCastShort, Character.class, Short.class);

		// to primitive short:
		factory.register("cast", opCastShort, Boolean.class, short.class);
		factory.register("cast", opCastShort, Byte.class, short.class);
		factory.register("cast", opCastShort, Short.class, short.class);
		factory.register("cast", opCastShort, Integer.class, short.class);
		factory.register("cast", opCastShort, Long.class, short.class);
		factory.register("cast", opCastShort, Float.class, short.class);
		factory.register("cast", opCastShort, Double.class, short.class);
		factory.register("cast", opCastShort, Character.class, short.class);

		// ********** Integer **********
		factory.register("cast", opCastInt, Boolean.class, Integer.class);
		factory.register("cast", opCastInt, Byte.class, Integer.class);
		factory.register("cast", opCastInt, Short.class, Integer.class);
		factory.register("cast", opCastInt, Integer.class, Integer.class);
		factory.register("cast", opCastInt, Long.class, Integer.class);
		factory.register("cast", opCastInt, Float.class, Integer.class);
		factory.register("cast", opCastInt, Double.class, Integer.class);
		factory.register("cast", opCastInt, Character.class, Integer.class);
		// Color is registered as a source only for the Integer, Long and Double targets and their
		// primitives.
		factory.register("cast", opCastInt, Color.class, Integer.class);

		// to primitive int:
		factory.register("cast", opCastInt, Boolean.class, int.class);
		factory.register("cast", opCastInt, Byte.class, int.class);
		factory.register("cast", opCastInt, Short.class, int.class);
		factory.register("cast", opCastInt, Integer.class, int.class);
		factory.register("cast", opCastInt, Long.class, int.class);
		factory.register("cast", opCastInt, Float.class, int.class);
		factory.register("cast", opCastInt, Double.class, int.class);
		factory.register("cast", opCastInt, Character.class, int.class);
		factory.register("cast", opCastInt, Color.class, int.class);

		// ********** Long **********
		factory.register("cast", opCastLong, Boolean.class, Long.class);
		factory.register("cast", opCastLong, Byte.class, Long.class);
		factory.register("cast", opCastLong, Short.class, Long.class);
		factory.register("cast", opCastLong, Integer.class, Long.class);
		factory.register("cast", opCastLong, Long.class, Long.class);
		factory.register("cast", opCastLong, Float.class, Long.class);
		factory.register("cast", opCastLong, Double.class, Long.class);
		factory.register("cast", opCastLong, Character.class, Long.class);
		factory.register("cast", opCastLong, Color.class, Long.class);

		// to primitive long:
		factory.register("cast", opCastLong, Boolean.class, long.class);
		factory.register("cast", opCastLong, Byte.class, long.class);
		factory.register("cast", opCastLong, Short.class, long.class);
		factory.register("cast", opCastLong, Integer.class, long.class);
		factory.register("cast", opCastLong, Long.class, long.class);
		factory.register("cast", opCastLong, Float.class, long.class);
		factory.register("cast", opCastLong, Double.class, long.class);
		factory.register("cast", opCastLong, Character.class, long.class);
		factory.register("cast", opCastLong, Color.class, long.class);

		// ********** Float **********
		factory.register("cast", opCastFloat, Boolean.class, Float.class);
		factory.register("cast", opCastFloat, Byte.class, Float.class);
		factory.register("cast", opCastFloat, Short.class, Float.class);
		factory.register("cast", opCastFloat, Integer.class, Float.class);
		factory.register("cast", opCastFloat, Long.class, Float.class);
		factory.register("cast", opCastFloat, Float.class, Float.class);
		// Double to Float can lose precision or overflow to infinity.
		factory.register("cast", opCastFloat, Double.class, Float.class);
		factory.register("cast", opCastFloat, Character.class, Float.class);

		// to primitive float:
		factory.register("cast", opCastFloat, Boolean.class, float.class);
		factory.register("cast", opCastFloat, Byte.class, float.class);
		factory.register("cast", opCastFloat, Short.class, float.class);
		factory.register("cast", opCastFloat, Integer.class, float.class);
		factory.register("cast", opCastFloat, Long.class, float.class);
		factory.register("cast", opCastFloat, Float.class, float.class);
		factory.register("cast", opCastFloat, Double.class, float.class);
		factory.register("cast", opCastFloat, Character.class, float.class);

		// ********** Double **********
		factory.register("cast", opCastDouble, Boolean.class, Double.class);
		factory.register("cast", opCastDouble, Byte.class, Double.class);
		factory.register("cast", opCastDouble, Short.class, Double.class);
		factory.register("cast", opCastDouble, Integer.class, Double.class);
		factory.register("cast", opCastDouble, Long.class, Double.class);
		factory.register("cast", opCastDouble, Float.class, Double.class);
		factory.register("cast", opCastDouble, Double.class, Double.class);
		factory.register("cast", opCastDouble, Character.class, Double.class);
		factory.register("cast", opCastDouble, Color.class, Double.class);

		// to primitive double:
		factory.register("cast", opCastDouble, Boolean.class, double.class);
		factory.register("cast", opCastDouble, Byte.class, double.class);
		factory.register("cast", opCastDouble, Short.class, double.class);
		factory.register("cast", opCastDouble, Integer.class, double.class);
		factory.register("cast", opCastDouble, Long.class, double.class);
		factory.register("cast", opCastDouble, Float.class, double.class);
		factory.register("cast", opCastDouble, Double.class, double.class);
		// A char becomes its code, so 'A' cast to double gives 65.0.
		factory.register("cast", opCastDouble, Character.class, double.class);
		factory.register("cast", opCastDouble, Color.class, double.class);
	}

}
