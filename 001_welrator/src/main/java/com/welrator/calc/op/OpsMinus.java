/*
 * Implements unary "-" as stateless OperatorUnary handlers, each held as one shared static
 * instance and registered by registerTo under "-" for a single operand class. The two ExprConst
 * handlers fold a constant node into a new negated constant node that takes the operand's source
 * position. The other handlers negate a boxed value and return a new box of the same type.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstDouble;
import com.welrator.calc.ExprConstInt;

public class OpsMinus {
	/**
	 * Negates as long when the constant holds a Long and as int otherwise, so the result keeps the
	 * input width. Negating the int -2147483648 wraps back to -2147483648 under two's-complement
	 * arithmetic.
	 */
	public static class OpMinusExprConstInt implements OperatorUnary {
		public Object evaluate(CompEnv env, Object operand) {
			ExprConstInt op = (ExprConstInt) operand;
			Number res = (Number) op.getConst();
			ExprConstInt r;
			if (res instanceof Long) {
				r = new ExprConstInt(-res.longValue());
			} else {
				r = new ExprConstInt(-res.intValue());
			}
			r.setSourcePos(op);
			return r;
		}
	}
	
	final static OpMinusExprConstInt opMinusExprConstInt = new OpMinusExprConstInt();
	
	public static class OpMinusExprConstDouble implements OperatorUnary {
		public Object evaluate(CompEnv env, Object operand) {
			ExprConstDouble op = (ExprConstDouble) operand;
			// The constant is cast to Double rather than Number, so this handler expects the node
			// to hold a Double.
			Double res = (Double) op.getConst();
			ExprConstDouble r = new ExprConstDouble(-res.doubleValue());
			r.setSourcePos(op);
			return r;
		}
	}
	
	final static OpMinusExprConstDouble opMinusExprConstDouble = new OpMinusExprConstDouble();
	
	public static class OpMinusInt implements OperatorUnary {
	    public Object evaluate(CompEnv env, Object operand) {
	        Integer res = (Integer) operand;
	        return new Integer(-res.intValue());
	    }
	}
	
	final static OpMinusInt opMinusInt = new OpMinusInt();
	
	public static class OpMinusLong implements OperatorUnary {
	    public Object evaluate(CompEnv env, Object operand) {
	        Long res = (Long) operand;
	        return new Long(-res.longValue());
	    }
	}
	
	final static OpMinusLong opMinusLong = new OpMinusLong();
	
	public static class OpMinusShort implements OperatorUnary {
	    public Object evaluate(CompEnv env, Object operand) {
	        Short res = (Short) operand;
	        // Unary minus promotes a short to int, so the cast back is needed to return a Short.
	        // For example, Short -32768 negates to int 32768, which casts back to -32768.
	        return new Short((short)-res.shortValue());
	    }
	}
	
	final static OpMinusShort opMinusShort = new OpMinusShort();
	
	public static class OpMinusByte implements OperatorUnary {
	    public Object evaluate(CompEnv env, Object operand) {
	        Byte res = (Byte) operand;
	        // Uses the same promotion and cast as the Short case. Byte 5 becomes -5, while Byte
	        // -128 comes back as -128.
	        return new Byte((byte)-res.byteValue());
	    }
	}
	
	final static OpMinusByte opMinusByte = new OpMinusByte();
	
	public static class OpMinusDouble implements OperatorUnary {
	    public Object evaluate(CompEnv env, Object operand) {
	        Double res = (Double) operand;
	        return new Double(-res.doubleValue());
	    }
	}
	
	final static OpMinusDouble opMinusDouble = new OpMinusDouble();
	
	public static class OpMinusFloat implements OperatorUnary {
	    public Object evaluate(CompEnv env, Object operand) {
	        Float res = (Float) operand;
	        return new Float(-res.floatValue());
	    }
	}
	
	final static OpMinusFloat opMinusFloat = new OpMinusFloat();
	
	/**
	 * Each handler is bound to exactly one operand class.
	 */
	public static void registerTo(OperatorFactory factory) {
		factory.register("-", opMinusExprConstInt, ExprConstInt.class);
		factory.register("-", opMinusExprConstDouble, ExprConstDouble.class);
		factory.register("-", opMinusInt, Integer.class);
		factory.register("-", opMinusLong, Long.class);
		factory.register("-", opMinusShort, Short.class);
		factory.register("-", opMinusByte, Byte.class);
		factory.register("-", opMinusDouble, Double.class);
		factory.register("-", opMinusFloat, Float.class);
	}
}
