/*
 * Implements the "<=" comparison as stateless OperatorBinary handlers, one for each pairing of
 * operand kinds, and keeps each handler as a single shared static instance. registerTo binds every
 * handler to "<=" in an OperatorFactory along with the exact ordered pair of operand classes it
 * accepts. The ExprConst handlers fold two constant nodes into a new ExprConstBoolean node. The
 * other handlers compare plain boxed values and return Boolean.TRUE or Boolean.FALSE. Each handler
 * casts its operands without checking, so it relies on receiving only the classes it was
 * registered for.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstBoolean;
import com.welrator.calc.ExprConstChar;
import com.welrator.calc.ExprConstDouble;
import com.welrator.calc.ExprConstInt;

public class OpsLessOrEqual {
	/**
	 * Folds two integer constants whose values may be Integer or Long. If either value is Long,
	 * both are compared as long so that a long is not cut down by intValue. For example, Long
	 * 4294967296 reads as 0 through intValue and would wrongly compare as less than or equal to 1.
	 */
	public static class OpLessOrEqualExprConstIntExprConstInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstInt op1 = (ExprConstInt) operand1;
			ExprConstInt op2 = (ExprConstInt) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstBoolean res;
			if (res1 instanceof Long || res2 instanceof Long) {
				res = new ExprConstBoolean(res1.longValue() <= res2.longValue());
			} else {
				res = new ExprConstBoolean(res1.intValue() <= res2.intValue());
			}
			// The result node takes its source position from the left operand through
			// setSourcePos; the right operand's position is not used.
			res.setSourcePos(op1);
			return res;
		}
	}
	
	final static OpLessOrEqualExprConstIntExprConstInt opLessOrEqualExprConstIntExprConstInt = new OpLessOrEqualExprConstIntExprConstInt(); 
	
	/**
	 * A char widens to int or long without loss, so only the left value decides the width. For
	 * example, Integer 65 against 'A' (code 65) compares 65 <= 65 and folds to true.
	 */
	public static class OpLessOrEqualExprConstIntExprConstChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstInt op1 = (ExprConstInt) operand1;
			ExprConstChar op2 = (ExprConstChar) operand2;
			Number res1 = (Number) op1.getConst();
			Character res2 = (Character) op2.getConst();
			ExprConstBoolean res;
			if (res1 instanceof Long) {
				res = new ExprConstBoolean(res1.longValue() <= res2.charValue());
			} else {
				res = new ExprConstBoolean(res1.intValue() <= res2.charValue());
			}
			res.setSourcePos(op1);
			return res;
		}
	}
	
	final static OpLessOrEqualExprConstIntExprConstChar opLessOrEqualExprConstIntExprConstChar = new OpLessOrEqualExprConstIntExprConstChar(); 
	
	/**
	 * Both values are widened with doubleValue, so an integer constant 3 becomes 3.0, and 3 <= 3.0
	 * folds to true.
	 */
	public static class OpLessOrEqualExprConstIntExprConstDouble implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstInt op1 = (ExprConstInt) operand1;
			ExprConstDouble op2 = (ExprConstDouble) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstBoolean res;			
			res = new ExprConstBoolean(res1.doubleValue() <= res2.doubleValue());
			res.setSourcePos(op1);
			return res;
		}
	}
	
	final static OpLessOrEqualExprConstIntExprConstDouble opLessOrEqualExprConstIntExprConstDouble = new OpLessOrEqualExprConstIntExprConstDouble(); 
	
	/**
	 * Mirrors the int/double case with the double constant on the left, so the folded node takes
	 * the double operand's position.
	 */
	public static class OpLessOrEqualExprConstDoubleExprConstInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstDouble op1 = (ExprConstDouble) operand1;
			ExprConstInt op2 = (ExprConstInt) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstBoolean res;			
			res = new ExprConstBoolean(res1.doubleValue() <= res2.doubleValue());
			res.setSourcePos(op1);
			return res;
		}
	}
	
	final static OpLessOrEqualExprConstDoubleExprConstInt opLessOrEqualExprConstDoubleExprConstInt = new OpLessOrEqualExprConstDoubleExprConstInt(); 
	
	public static class OpLessOrEqualExprConstDoubleExprConstDouble implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			ExprConstDouble op1 = (ExprConstDouble) operand1;
			ExprConstDouble op2 = (ExprConstDouble) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstBoolean res;			
			res = new ExprConstBoolean(res1.doubleValue() <= res2.doubleValue());
			res.setSourcePos(op1);
			return res;
		}
	}
	
	final static OpLessOrEqualExprConstDoubleExprConstDouble opLessOrEqualExprConstDoubleExprConstDouble = new OpLessOrEqualExprConstDoubleExprConstDouble(); 
	
	/**
	 * Registered only for pairs drawn from Byte, Short and Integer, all of which fit in an int, so
	 * intValue compares them exactly. For example, Byte -1 against Short 300 gives -1 <= 300,
	 * which is TRUE.
	 */
	public static class OpLessOrEqualInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Number res2 = (Number) operand2;
			if (res1.intValue() <= res2.intValue()) {
				// Returns the shared Boolean constants rather than new Boolean objects, so a
				// result can be tested by identity against Boolean.TRUE.
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
	}
	
	final static OpLessOrEqualInt opLessOrEqualInt = new OpLessOrEqualInt();
	
	/**
	 * Used for Byte, Short or Integer on the left against a Character on the right; the char code
	 * widens to int. For example, Short 97 <= 'a' is TRUE because 'a' is 97.
	 */
	public static class OpLessOrEqualIntChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Character res2 = (Character) operand2;
			if (res1.intValue() <= res2.charValue()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
	}
	
	final static OpLessOrEqualIntChar opLessOrEqualIntChar = new OpLessOrEqualIntChar();
	
	/**
	 * Serves each registered pair that has a Long on either side and an integral partner, widening
	 * both values to long. For example, Integer 7 against Long 5 gives 7 <= 5, which is FALSE.
	 */
	public static class OpLessOrEqualLong implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Number res2 = (Number) operand2;
			if (res1.longValue() <= res2.longValue()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
	}
	
	final static OpLessOrEqualLong opLessOrEqualLong = new OpLessOrEqualLong();
	
	/**
	 * Paired only with Long on the left and Character on the right; the char code widens to long.
	 */
	public static class OpLessOrEqualLongChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Character res2 = (Character) operand2;
			if (res1.longValue() <= res2.charValue()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
	}
	
	final static OpLessOrEqualLongChar opLessOrEqualLongChar = new OpLessOrEqualLongChar();
	
	/**
	 * Covers every registered pair in which a Float or Double meets a numeric partner, and reads
	 * both sides through doubleValue. For example, Float 0.5f against Long 1 compares 0.5 <= 1.0
	 * and gives TRUE. A NaN on either side makes the comparison false, so the result is FALSE.
	 */
	public static class OpLessOrEqualDouble implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Number res1 = (Number) operand1;
			Number res2 = (Number) operand2;
			if (res1.doubleValue() <= res2.doubleValue())
				return Boolean.TRUE;
			return Boolean.FALSE;
		}
	}
	
	final static OpLessOrEqualDouble opLessOrEqualDouble = new OpLessOrEqualDouble();
	
	/**
	 * Compares UTF-16 code units as numbers, so 'Z' (90) <= 'a' (97) is TRUE.
	 */
	public static class OpLessOrEqualCharChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Character res1 = (Character) operand1;
			Character res2 = (Character) operand2;
			if (res1.charValue() <= res2.charValue()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
	}
	
	final static OpLessOrEqualCharChar opLessOrEqualCharChar = new OpLessOrEqualCharChar();
	
	/**
	 * The character is on the left here. The right side is compared as long only when it is a
	 * Long; Byte, Short and Integer are compared through intValue.
	 */
	public static class OpLessOrEqualCharInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			Character res1 = (Character) operand1;
			Number res2 = (Number) operand2;
			if (res2 instanceof Long) {
				if (res1.charValue() <= res2.longValue()) {
					return Boolean.TRUE;
				}
				return Boolean.FALSE;
			}
			if (res1.charValue() <= res2.intValue()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
	}
	
	final static OpLessOrEqualCharInt opLessOrEqualCharInt = new OpLessOrEqualCharInt();
	
	/**
	 * Turns the character into a one-character String and orders it with String.compareTo. For
	 * example, 'a' against "ab" compares "a" with "ab"; the prefix sorts first, so the result is
	 * TRUE. 'b' against "ab" gives FALSE.
	 */
	public static class OpLessOrEqualCharString implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			String res1 = new String(new char[]{((Character) operand1).charValue()});
			String res2 = (String) operand2;
			if (res1.compareTo(res2) <= 0) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
	}
	
	final static OpLessOrEqualCharString opLessOrEqualCharString = new OpLessOrEqualCharString();
	
	/**
	 * compareTo orders by UTF-16 code units and is case-sensitive, so "Z" <= "a" is TRUE. Equal
	 * strings give 0 and therefore TRUE.
	 */
	public static class OpLessOrEqualStringString implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			String res1 = (String) operand1;
			String res2 = (String) operand2;
			if (res1.compareTo(res2) <= 0) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
	}
	
	final static OpLessOrEqualStringString opLessOrEqualStringString = new OpLessOrEqualStringString();
	
	/**
	 * Mirrors the char/string case, turning the character on the right into a one-character
	 * String.
	 */
	public static class OpLessOrEqualStringChar implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) {
			String res1 = (String) operand1;
			String res2 = new String(new char[]{((Character) operand2).charValue()});
			if (res1.compareTo(res2) <= 0) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
	}
	
	final static OpLessOrEqualStringChar opLessOrEqualStringChar = new OpLessOrEqualStringChar();
	
	/**
	 * Each call binds one handler to "<=" for one ordered pair of classes, so mirrored pairs such
	 * as (Integer, Long) and (Long, Integer) need separate entries. One handler instance serves
	 * many pairs.
	 */
	public static void registerTo(OperatorFactory factory) {	
		factory.register("<=", opLessOrEqualExprConstIntExprConstInt, ExprConstInt.class, ExprConstInt.class);
		factory.register("<=", opLessOrEqualExprConstIntExprConstChar, ExprConstInt.class, ExprConstChar.class);
		factory.register("<=", opLessOrEqualExprConstIntExprConstDouble, ExprConstInt.class, ExprConstDouble.class);
		factory.register("<=", opLessOrEqualExprConstDoubleExprConstInt, ExprConstDouble.class, ExprConstInt.class);
		factory.register("<=", opLessOrEqualExprConstDoubleExprConstDouble, ExprConstDouble.class, ExprConstDouble.class);
		
		// Pairs whose wider side is at most Integer use the int handler; a Character on the right
		// switches to the int/char handler.
		factory.register("<=", opLessOrEqualInt, Byte.class, Byte.class);
		factory.register("<=", opLessOrEqualInt, Byte.class, Short.class);
		factory.register("<=", opLessOrEqualInt, Byte.class, Integer.class);
		factory.register("<=", opLessOrEqualIntChar, Byte.class, Character.class);
		factory.register("<=", opLessOrEqualInt, Short.class, Byte.class);
		factory.register("<=", opLessOrEqualInt, Short.class, Short.class);
		factory.register("<=", opLessOrEqualInt, Short.class, Integer.class);
		factory.register("<=", opLessOrEqualIntChar, Short.class, Character.class);
		factory.register("<=", opLessOrEqualInt, Integer.class, Byte.class);
		factory.register("<=", opLessOrEqualInt, Integer.class, Short.class);
		factory.register("<=", opLessOrEqualInt, Integer.class, Integer.class);
		factory.register("<=", opLessOrEqualIntChar, Integer.class, Character.class);
		
		// Every pair of a Long with an integral type, in either order, uses the long handler; a
		// Long facing a Character uses the long/char handler instead.
		factory.register("<=", opLessOrEqualLong, Byte.class, Long.class);
		factory.register("<=", opLessOrEqualLong, Short.class, Long.class);
		factory.register("<=", opLessOrEqualLong, Integer.class, Long.class);
		factory.register("<=", opLessOrEqualLong, Long.class, Long.class);
		factory.register("<=", opLessOrEqualLong, Long.class, Byte.class);
		factory.register("<=", opLessOrEqualLong, Long.class, Short.class);
		factory.register("<=", opLessOrEqualLong, Long.class, Integer.class);
		factory.register("<=", opLessOrEqualLongChar, Long.class, Character.class);
		
		// A Float or Double on either side, paired with any of the numeric box types, uses the
		// double handler; a Long partner is widened to double as well.
		factory.register("<=", opLessOrEqualDouble, Byte.class, Float.class);
		factory.register("<=", opLessOrEqualDouble, Short.class, Float.class);
		factory.register("<=", opLessOrEqualDouble, Integer.class, Float.class);
		factory.register("<=", opLessOrEqualDouble, Long.class, Float.class);
		factory.register("<=", opLessOrEqualDouble, Float.class, Float.class);
		factory.register("<=", opLessOrEqualDouble, Double.class, Float.class);
		factory.register("<=", opLessOrEqualDouble, Byte.class, Double.class);
		factory.register("<=", opLessOrEqualDouble, Short.class, Double.class);
		factory.register("<=", opLessOrEqualDouble, Integer.class, Double.class);
		factory.register("<=", opLessOrEqualDouble, Long.class, Double.class);
		factory.register("<=", opLessOrEqualDouble, Float.class, Double.class);
		factory.register("<=", opLessOrEqualDouble, Double.class, Double.class);
		factory.register("<=", opLessOrEqualDouble, Float.class, Byte.class);
		factory.register("<=", opLessOrEqualDouble, Float.class, Short.class);
		factory.register("<=", opLessOrEqualDouble, Float.class, Integer.class);
		factory.register("<=", opLessOrEqualDouble, Float.class, Long.class);
		factory.register("<=", opLessOrEqualDouble, Double.class, Byte.class);
		factory.register("<=", opLessOrEqualDouble, Double.class, Short.class);
		factory.register("<=", opLessOrEqualDouble, Double.class, Integer.class);
		factory.register("<=", opLessOrEqualDouble, Double.class, Long.class);
		
		// With a Character on the left, these entries pair it with other characters and with the
		// integral types.
		factory.register("<=", opLessOrEqualCharChar, Character.class, Character.class);
		factory.register("<=", opLessOrEqualCharInt, Character.class, Long.class);
		factory.register("<=", opLessOrEqualCharInt, Character.class, Integer.class);
		factory.register("<=", opLessOrEqualCharInt, Character.class, Short.class);
		factory.register("<=", opLessOrEqualCharInt, Character.class, Byte.class);		
		
		// A character compared with text is ordered as a one-character string through the string
		// handlers.
		factory.register("<=", opLessOrEqualCharString, Character.class, String.class);
		factory.register("<=", opLessOrEqualStringString, String.class, String.class);
		factory.register("<=", opLessOrEqualStringChar, String.class, Character.class);
		
	}
}
