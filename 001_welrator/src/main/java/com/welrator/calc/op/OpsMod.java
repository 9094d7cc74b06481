/*
 * Implements the integer "%" operator as OperatorBinary handlers that registerTo registers under
 * "%" for integral operand pairs. The constant-folding handler builds a new ExprConstInt from two
 * constant nodes. The runtime handlers convert both operands through CompEnv and return a boxed
 * Integer or Long. Every handler checks the divisor for zero and throws CalcException before
 * computing the remainder.
 */
package com.welrator.calc.op;

import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConst;
import com.welrator.calc.ExprConstInt;

public class OpsMod {
	
	/**
	 * Reads the operands through the general ExprConst type and casts each constant to Number. A
	 * Long on either side forces long arithmetic; otherwise the remainder is computed in int.
	 */
	public static class OpModExprConstInt implements OperatorBinary {
		public Object evaluate(CompEnv env, Object operand1, Object operand2) throws CalcException {
			ExprConst op1 = (ExprConst) operand1;
			ExprConst op2 = (ExprConst) operand2;
			Number res1 = (Number) op1.getConst();
			Number res2 = (Number) op2.getConst();
			ExprConstInt res;
			if (res1 instanceof Long || res2 instanceof Long) {
				// The zero check must come before the remainder, because integer remainder by zero
				// throws ArithmeticException in Java. The CalcException is tied to the divisor
				// node.
				if (res2.longValue() == 0) throw new CalcException(op2, "Modul by zero!");
				res = new ExprConstInt(res1.longValue() % res2.longValue());
			} else {
				if (res2.intValue() == 0) throw new CalcException(op2, "Modul by zero!");
				// Java's remainder takes the sign of the dividend, so -7 % 3 is -1 and 7 % -3 is
				// 1.
				res = new ExprConstInt(res1.intValue() % res2.intValue());
			}
			res.setSourcePos(op1);
			return res;
		}
	}
	
	final static OpModExprConstInt opModExprConstInt = new OpModExprConstInt();	
	
	public static class OpModInt implements OperatorBinary {

        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) throws CalcException {
            Integer res1 = env.convertToInteger(operand1);
            Integer res2 = env.convertToInteger(operand2);
            // Here no expression node is at hand, so the CalcException is given null as its
            // position.
            if (res2.intValue() == 0) throw new CalcException(null, "Modul by zero!");
            return new Integer(res1.intValue() % res2.intValue());
        }
        
    }
	
	final static OpModInt opModInt = new OpModInt();
	
	public static class OpModLong implements OperatorBinary {

        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) throws CalcException {
            Long res1 = env.convertToLong(operand1);
            Long res2 = env.convertToLong(operand2);
            // The check runs on the long that CompEnv produced from the operand, so a zero divisor
            // of any registered integral type stops here.
            if (res2.longValue() == 0) throw new CalcException(null, "Modul by zero!");
            return new Long(res1.longValue() % res2.longValue());
        }
        
    }
	
	final static OpModLong opModLong = new OpModLong();
	
	/**
	 * Pairs of Byte, Short and Integer go to the int handler, and any pair that includes a Long
	 * goes to the long handler.
	 */
	public static void registerTo(OperatorFactory factory) {
		factory.register("%", opModExprConstInt, ExprConstInt.class, ExprConstInt.class);
		
		factory.register("%", opModInt, Byte.class, Byte.class);
        factory.register("%", opModInt, Byte.class, Short.class);
        factory.register("%", opModInt, Byte.class, Integer.class);
        factory.register("%", opModInt, Short.class, Byte.class);
        factory.register("%", opModInt, Short.class, Short.class);
        factory.register("%", opModInt, Short.class, Integer.class);
        factory.register("%", opModInt, Integer.class, Byte.class);
        factory.register("%", opModInt, Integer.class, Short.class);
        factory.register("%", opModInt, Integer.class, Integer.class);        
        
        factory.register("%", opModLong, Byte.class, Long.class);
        factory.register("%", opModLong, Short.class, Long.class);
        factory.register("%", opModLong, Integer.class, Long.class);
        factory.register("%", opModLong, Long.class, Long.class);
        factory.register("%", opModLong, Long.class, Byte.class);
        factory.register("%", opModLong, Long.class, Short.class);
        factory.register("%", opModLong, Long.class, Integer.class);		
	}
}
