/*
 * Implements division "/" in two forms. One folds pairs of integer or double constant expressions
 * into a new constant. The other divides boxed runtime values after widening both operands to a
 * common type. Every variant rejects a zero divisor with a CalcException before dividing.
 * registerTo maps each operand-class pair to one of five shared, stateless OperatorBinary
 * instances. That table fixes the result type: Byte, Short and Integer pairs give Integer, a Long
 * with any of these gives Long, and any Float or Double operand gives Double.
 */
package com.welrator.calc.op;

import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConst;
import com.welrator.calc.ExprConstDouble;
import com.welrator.calc.ExprConstInt;

public class OpsDiv {

	public static class OpDivExprConstInt implements OperatorBinary {
    	public Object evaluate(CompEnv env, Object o1, Object o2) throws CalcException {
            ExprConst op1 = (ExprConst) o1;
            ExprConst op2 = (ExprConst) o2;
    		Number res1 = (Number) op1.getConst();
            Number res2 = (Number) op2.getConst();
            ExprConstInt res = null;
            // If either operand is Long, the division is done in long; otherwise it is done in
            // int. For example, 7L / 2 gives a long 3, and 7 / -2 gives -3 because integer
            // division truncates toward zero.
            if(res1 instanceof Long || res2 instanceof Long) {
                if(res2.longValue()==0)
                    throw new CalcException(op2,"Division by zero!");
                res = new ExprConstInt(res1.longValue() / res2.longValue());
            } else {
                if(res2.intValue()==0)
                    throw new CalcException(op2,"Division by zero!");
            	res = new ExprConstInt(res1.intValue() / res2.intValue());
            }
            res.setSourcePos(op1);
            return res;

        }
    }
    static final OpDivExprConstInt opDivExprConstInt =
            new OpDivExprConstInt();

	public static class OpDivExprConstDouble implements OperatorBinary {
    	public Object evaluate(CompEnv env, Object o1, Object o2) throws CalcException {
            ExprConst op1 = (ExprConst) o1;
            ExprConst op2 = (ExprConst) o2;
    		// Both constants go through convertToDouble, which lets one path serve double/double,
    		// double/int and int/double pairs; for example, 7 / 2.0 gives 3.5.
    		Double res1 = env.convertToDouble(op1.getConst());
            Double res2 = env.convertToDouble(op2.getConst());
            ExprConstDouble res = null;
            // The == 0 test also catches -0.0; a NaN divisor passes and yields NaN.
            if(res2.doubleValue() == 0) {
                    throw new CalcException(null,"Division by zero!");
                }
            res = new ExprConstDouble(res1.doubleValue() / res2.doubleValue());
            res.setSourcePos(op1);
            return res;

        }
    }
    static final OpDivExprConstDouble opDivExprConstDouble =
            new OpDivExprConstDouble();

public static class OpDivInt
    implements OperatorBinary {
        public Object evaluate(CompEnv env, Object o1, Object o2)
            throws CalcException
        {
        	// Both operands go through convertToInteger, which lets one instance serve every Byte,
        	// Short and Integer pairing; for example, Byte 7 / Short 2 gives Integer 3.
        	Integer res1 = env.convertToInteger(o1);
            Integer res2 = env.convertToInteger(o2);
            if(res2.intValue() == 0) {
                    throw new CalcException(null,"Division by zero!");
                }
            return new Integer(res1.intValue() / res2.intValue());
        }
    }
	static final OpDivInt opDivInt =
		new OpDivInt();

public static class OpDivLong
    implements OperatorBinary {
        public Object evaluate(CompEnv env, Object o1, Object o2)
            throws CalcException
        {
        	// The same conversion lets any pair containing a Long divide in 64 bits; for example,
        	// Integer 9 / Long 4 gives Long 2.
        	Long res1 = env.convertToLong(o1);
            Long res2 = env.convertToLong(o2);
            if(res2.longValue() == 0) {
                    throw new CalcException(null,"Division by zero!");
                }
            return new Long(res1.longValue() / res2.longValue());
        }
    }
	static final OpDivLong opDivLong =
		new OpDivLong();

public static class OpDivDouble
    implements OperatorBinary {
        public Object evaluate(CompEnv env, Object o1, Object o2)
            throws CalcException
        {
            // Float operands are widened too, so even Float / Float returns a Double rather than a
            // Float.
            Double res1 = env.convertToDouble(o1);
            Double res2 = env.convertToDouble(o2);
            if(res2.doubleValue()==0) {
                    throw new CalcException(null,"Division by zero!");
                }
            return new Double(res1.doubleValue() / res2.doubleValue());
        }
    }
	static final OpDivDouble opDivDouble =
		new OpDivDouble();

	public static void registerTo(OperatorFactory f) {
    	// The constant-expression pairs come first; any pair involving a double constant shares
    	// opDivExprConstDouble.
    	f.register("/",opDivExprConstInt,ExprConstInt.class,ExprConstInt.class);
    	f.register("/",opDivExprConstDouble,ExprConstDouble.class,ExprConstDouble.class);
    	f.register("/",opDivExprConstDouble,ExprConstDouble.class,ExprConstInt.class);
    	f.register("/",opDivExprConstDouble,ExprConstInt.class,ExprConstDouble.class);
    	// Runtime pairs follow, and Character operands have no entry.
    	f.register("/",opDivInt,Byte.class,Byte.class);
    	f.register("/",opDivInt,Byte.class,Short.class);
    	f.register("/",opDivInt,Byte.class,Integer.class);
    	f.register("/",opDivInt,Short.class,Byte.class);
    	f.register("/",opDivInt,Short.class,Short.class);
    	f.register("/",opDivInt,Short.class,Integer.class);
    	f.register("/",opDivInt,Integer.class,Byte.class);
    	f.register("/",opDivInt,Integer.class,Short.class);
    	f.register("/",opDivInt,Integer.class,Integer.class);
    	f.register("/",opDivLong,Byte.class,Long.class);
    	f.register("/",opDivLong,Short.class,Long.class);
    	f.register("/",opDivLong,Integer.class,Long.class);
    	f.register("/",opDivLong,Long.class,Long.class);
    	f.register("/",opDivLong,Long.class,Byte.class);
    	f.register("/",opDivLong,Long.class,Short.class);
    	f.register("/",opDivLong,Long.class,Integer.class);
    	// Every pair with a Float or Double on either side maps to opDivDouble.
    	f.register("/",opDivDouble,Byte.class,Float.class);
    	f.register("/",opDivDouble,Short.class,Float.class);
    	f.register("/",opDivDouble,Integer.class,Float.class);
    	f.register("/",opDivDouble,Long.class,Float.class);
    	f.register("/",opDivDouble,Float.class,Float.class);
        f.register("/",opDivDouble,Double.class,Float.class);
    	f.register("/",opDivDouble,Byte.class,Double.class);
    	f.register("/",opDivDouble,Short.class,Double.class);
    	f.register("/",opDivDouble,Integer.class,Double.class);
    	f.register("/",opDivDouble,Long.class,Double.class);
    	f.register("/",opDivDouble,Float.class,Double.class);
        f.register("/",opDivDouble,Double.class,Double.class);
    	f.register("/",opDivDouble,Double.class,Byte.class);
    	f.register("/",opDivDouble,Double.class,Short.class);
    	f.register("/",opDivDouble,Double.class,Integer.class);
    	f.register("/",opDivDouble,Double.class,Long.class);
    	f.register("/",opDivDouble,Float.class,Byte.class);
    	f.register("/",opDivDouble,Float.class,Short.class);
    	f.register("/",opDivDouble,Float.class,Integer.class);
    	f.register("/",opDivDouble,Float.class,Long.class);
    }
}
