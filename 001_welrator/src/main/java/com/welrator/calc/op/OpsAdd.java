/*
 * Implements the "+" operator as a set of small stateless handlers, one for each combination of
 * operand kinds, and binds them to pairs of operand classes in registerTo. The first group folds
 * two compile-time constant nodes into a new constant node that takes the left operand's source
 * position. The rest work on boxed runtime values and return either a new boxed number or a
 * String. Numeric handlers widen as Java promotion does: byte, short and char sums become Integer,
 * any Long operand makes a Long, and any Float or Double operand makes a Double.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstChar;
import com.welrator.calc.ExprConstDouble;
import com.welrator.calc.ExprConstInt;

public class OpsAdd {

	/**
	 * Folds two integer constants. The long path is taken when either side holds a Long; otherwise
	 * int arithmetic wraps on overflow. So Integer constants 2147483647 and 1 give -2147483648,
	 * while a Long 2147483647 and an Integer 1 give 2147483648.
	 */
	public static class OpAddExprConstIntExprConstInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstInt op1 = (ExprConstInt) operand1;
			ExprConstInt op2 = (ExprConstInt) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstInt res;
			if (res1 instanceof Long || res2 instanceof Long)
				res = new ExprConstInt(res1.longValue() + res2.longValue());
			else
				res = new ExprConstInt(res1.intValue() + res2.intValue());
			// Copies the left operand's source position onto the new node, so the folded constant
			// is placed where the sum began.
			res.setSourcePos(op1);
			return res;
		}
	}

	/**
	 * One instance per handler is enough because the handlers keep no fields; registerTo passes
	 * these same instances to the factory.
	 */
	final static OpAddExprConstIntExprConstInt opAddExprConstIntExprConstInt = new OpAddExprConstIntExprConstInt();

	/**
	 * Folds an integer constant and a character constant by adding the char's code. Only the left
	 * side is checked for Long here, so Integer 1 + 'A' gives int 66 and Long 1 + 'A' gives long
	 * 66.
	 */
	public static class OpAddExprConstIntExprConstChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstInt op1 = (ExprConstInt) operand1;
			ExprConstChar op2 = (ExprConstChar) operand2;
			Number res1 = (Number) op1.getConst();
			Character res2 = (Character) op2.getConst();
			ExprConstInt res;
			if (res1 instanceof Long)
				res = new ExprConstInt(res1.longValue() + res2.charValue());
			else
				res = new ExprConstInt(res1.intValue() + res2.charValue());
			res.setSourcePos(op1);
			return res;
		}
	}

	final static OpAddExprConstIntExprConstChar opAddExprConstIntExprConstChar = new OpAddExprConstIntExprConstChar();

	/**
	 * Any mix of an integer constant and a double constant folds to a double constant through
	 * doubleValue on both sides, so 1 + 0.5 gives 1.5.
	 */
	public static class OpAddExprConstIntExprConstDouble implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstInt op1 = (ExprConstInt) operand1;
			ExprConstDouble op2 = (ExprConstDouble) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstDouble res = new ExprConstDouble(res1.doubleValue() + res2.doubleValue());
			res.setSourcePos(op1);
			return res;
		}
	}

	final static OpAddExprConstIntExprConstDouble opAddExprConstIntExprConstDouble = new OpAddExprConstIntExprConstDouble();

	/**
	 * Mirrors the previous handler with the double on the left; the position still comes from the
	 * left operand, which here is the double.
	 */
	public static class OpAddExprConstDoubleExprConstInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstDouble op1 = (ExprConstDouble) operand1;
			ExprConstInt op2 = (ExprConstInt) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstDouble res = new ExprConstDouble(res1.doubleValue() + res2.doubleValue());
			res.setSourcePos(op1);
			return res;
		}
	}

	final static OpAddExprConstDoubleExprConstInt opAddExprConstDoubleExprConstInt = new OpAddExprConstDoubleExprConstInt();

	public static class OpAddExprConstDoubleExprConstDouble implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstDouble op1 = (ExprConstDouble) operand1;
			ExprConstDouble op2 = (ExprConstDouble) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstDouble res = new ExprConstDouble(res1.doubleValue() + res2.doubleValue());
			res.setSourcePos(op1);
			return res;
		}
	}

	final static OpAddExprConstDoubleExprConstDouble opAddExprConstDoubleExprConstDouble = new OpAddExprConstDoubleExprConstDouble();

	/**
	 * Runtime sum for byte, short and int operands in any mix. Both operands are read with
	 * intValue and the Integer result wraps on overflow, so byte 100 + byte 100 gives Integer 200
	 * rather than a byte.
	 */
	public static class OpAddInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Number res2 = (Number) operand2;
			return new Integer(res1.intValue() + res2.intValue());
		}
	}

	final static OpAddInt opAddInt = new OpAddInt();

	/**
	 * Adds a char's code to a byte, short or int, so Integer 1 + 'a' gives Integer 98.
	 */
	public static class OpAddIntChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Character res2 = (Character) operand2;
			return new Integer(res1.intValue() + res2.charValue());
		}
	}

	final static OpAddIntChar opAddIntChar = new OpAddIntChar();

	/**
	 * Serves every pair where either side is a Long and the other is byte, short, int or Long;
	 * both sides are widened with longValue.
	 */
	public static class OpAddLong implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Number res2 = (Number) operand2;
			return new Long(res1.longValue() + res2.longValue());
		}
	}

	final static OpAddLong opAddLong = new OpAddLong();

	public static class OpAddLongChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Character res2 = (Character) operand2;
			return new Long(res1.longValue() + res2.charValue());
		}
	}

	final static OpAddLongChar opAddLongChar = new OpAddLongChar();

	/**
	 * Shared by every pair involving Float or Double. Both values are widened with doubleValue, so
	 * even Float plus Float yields a Double, never a Float.
	 */
	public static class OpAddDouble implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Number res2 = (Number) operand2;
			return new Double(res1.doubleValue() + res2.doubleValue());
		}
	}

	final static OpAddDouble opAddDouble = new OpAddDouble();

	/**
	 * Two chars add numerically, as in Java, so 'a' + 'b' gives Integer 195 rather than a string.
	 */
	public static class OpAddCharChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Character res1 = (Character) operand1;
			Character res2 = (Character) operand2;
			return new Integer(res1.charValue() + res2.charValue());
		}
	}

	final static OpAddCharChar opAddCharChar = new OpAddCharChar();

	/**
	 * The result type follows the right operand: a Long gives a Long, while byte, short or int
	 * give an Integer.
	 */
	public static class OpAddCharInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Character res1 = (Character) operand1;
			Number res2 = (Number) operand2;
			if (res2 instanceof Long)
				return new Long(res1.charValue() + res2.longValue());
			else
				return new Integer(res1.charValue() + res2.intValue());
		}
	}

	final static OpAddCharInt opAddCharInt = new OpAddCharInt();

	/**
	 * With a String on the right the char is concatenated, not added, so 'a' + "bc" gives "abc".
	 */
	public static class OpAddCharString implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Character res1 = (Character) operand1;
			String res2 = (String) operand2;
			return res1.charValue() + res2;
		}
	}

	final static OpAddCharString opAddCharString = new OpAddCharString();

	public static class OpAddStringString implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			String res1 = (String) operand1;
			String res2 = (String) operand2;
			return res1 + res2;
		}
	}

	final static OpAddStringString opAddStringString = new OpAddStringString();

	/**
	 * Appends the number's toString form, so Double 1.0 appends "1.0" and Long 5 appends "5".
	 */
	public static class OpAddStringNumber implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			String res1 = (String) operand1;
			Number res2 = (Number) operand2;
			return res1 + res2.toString();
		}
	}

	final static OpAddStringNumber opAddStringNumber = new OpAddStringNumber();

	/**
	 * String.valueOf writes "null" for a null right operand instead of throwing, and otherwise
	 * appends the operand's toString form. This handler serves both the Boolean registration and
	 * the Object registration.
	 */
	public static class OpAddStringObject implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			String res1 = (String) operand1;
			return res1 + String.valueOf(operand2);
		}
	}

	final static OpAddStringObject opAddStringObject = new OpAddStringObject();

	/**
	 * Appends the character itself rather than its numeric code, so "x" + 'y' gives "xy".
	 */
	public static class OpAddStringChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			String res1 = (String) operand1;
			Character res2 = (Character) operand2;
			return res1 + res2.charValue();
		}
	}

	final static OpAddStringChar opAddStringChar = new OpAddStringChar();

	/**
	 * Each call binds one handler to "+" for one left and right class pair. The constant-node
	 * pairs come first, then the boxed numeric pairs grouped by left type, then the char pairs,
	 * then the String pairs.
	 */
	public static void registerTo(OperatorFactory factory) {
		factory.register("+", opAddExprConstIntExprConstInt, ExprConstInt.class, ExprConstInt.class);
		factory.register("+", opAddExprConstIntExprConstChar, ExprConstInt.class, ExprConstChar.class);
		factory.register("+", opAddExprConstIntExprConstDouble, ExprConstInt.class, ExprConstDouble.class);
		factory.register("+", opAddExprConstDoubleExprConstInt, ExprConstDouble.class, ExprConstInt.class);
		factory.register("+", opAddExprConstDoubleExprConstDouble, ExprConstDouble.class, ExprConstDouble.class);

		factory.register("+", opAddInt, Byte.class, Byte.class);
		factory.register("+", opAddInt, Byte.class, Short.class);
		factory.register("+", opAddInt, Byte.class, Integer.class);
		factory.register("+", opAddIntChar, Byte.class, Character.class);

		factory.register("+", opAddInt, Short.class, Byte.class);
		factory.register("+", opAddInt, Short.class, Short.class);
		factory.register("+", opAddInt, Short.class, Integer.class);
		factory.register("+", opAddIntChar, Short.class, Character.class);

		factory.register("+", opAddInt, Integer.class, Byte.class);
		factory.register("+", opAddInt, Integer.class, Short.class);
		factory.register("+", opAddInt, Integer.class, Integer.class);
		factory.register("+", opAddIntChar, Integer.class, Character.class);

		factory.register("+", opAddLong, Byte.class, Long.class);
		factory.register("+", opAddLong, Short.class, Long.class);
		factory.register("+", opAddLong, Integer.class, Long.class);
		factory.register("+", opAddLong, Long.class, Long.class);

		factory.register("+", opAddLong, Long.class, Byte.class);
		factory.register("+", opAddLong, Long.class, Short.class);
		factory.register("+", opAddLong, Long.class, Integer.class);
		factory.register("+", opAddLongChar, Long.class, Character.class);

		// Every pair that contains a Float or a Double maps to opAddDouble, so all of these
		// results come back as Double.
		factory.register("+", opAddDouble, Byte.class, Float.class);
		factory.register("+", opAddDouble, Short.class, Float.class);
		factory.register("+", opAddDouble, Integer.class, Float.class);
		factory.register("+", opAddDouble, Long.class, Float.class);

		factory.register("+", opAddDouble, Float.class, Float.class);
		factory.register("+", opAddDouble, Double.class, Float.class);

		factory.register("+", opAddDouble, Byte.class, Double.class);
		factory.register("+", opAddDouble, Short.class, Double.class);
		factory.register("+", opAddDouble, Integer.class, Double.class);
		factory.register("+", opAddDouble, Long.class, Double.class);
		factory.register("+", opAddDouble, Float.class, Double.class);
		factory.register("+", opAddDouble, Double.class, Double.class);

		factory.register("+", opAddDouble, Double.class, Byte.class);
		factory.register("+", opAddDouble, Double.class, Short.class);
		factory.register("+", opAddDouble, Double.class, Integer.class);
		factory.register("+", opAddDouble, Double.class, Long.class);
		factory.register("+", opAddDouble, Float.class, Byte.class);
		factory.register("+", opAddDouble, Float.class, Short.class);
		factory.register("+", opAddDouble, Float.class, Integer.class);
		factory.register("+", opAddDouble, Float.class, Long.class);

		factory.register("+", opAddCharChar, Character.class, Character.class);
		factory.register("+", opAddCharInt, Character.class, Long.class);
		factory.register("+", opAddCharInt, Character.class, Integer.class);
		factory.register("+", opAddCharInt, Character.class, Short.class);
		factory.register("+", opAddCharInt, Character.class, Byte.class);
		factory.register("+", opAddCharString, Character.class, String.class);

		factory.register("+", opAddStringString, String.class, String.class);
		factory.register("+", opAddStringObject, String.class, Boolean.class);
		factory.register("+", opAddStringNumber, String.class, Byte.class);
		factory.register("+", opAddStringNumber, String.class, Short.class);
		factory.register("+", opAddStringNumber, String.class, Integer.class);
		factory.register("+", opAddStringNumber, String.class, Long.class);
		factory.register("+", opAddStringNumber, String.class, Float.class);
		factory.register("+", opAddStringNumber, String.class, Double.class);
		factory.register("+", opAddStringChar, String.class, Character.class);
		factory.register("+", opAddStringObject, String.class, Object.class);
	}

}
