/*
 * Implements the bitwise complement "~" for integer constant expressions and for boxed Integer,
 * Long, Short and Byte values. Each variant is a stateless OperatorUnary held in a shared static
 * instance, and registerTo hands all five to an OperatorFactory. Each evaluate casts its Object
 * operand to the type it was registered with, so any other type fails with ClassCastException.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstInt;

public class OpsComplement {
    
    public static class OpComplementExprConstInt 
        implements OperatorUnary {

        public Object evaluate(CompEnv env, Object o)
            {
            	ExprConstInt op = (ExprConstInt) o;
                Number res = (Number)op.getConst();
            	ExprConstInt r;
            	// A Long constant keeps its 64-bit width; any other Number is complemented as int,
            	// so a constant 5 yields ~5 = -6 as an int constant.
            	if (res instanceof Long )
            		r = new ExprConstInt(~res.longValue());
            	else 
            		r = new ExprConstInt(~res.intValue());
                // The new constant takes the operand's source position, so later messages about it
                // point at the original text.
                r.setSourcePos(op);
                return r;
            }
    }
    static final OpComplementExprConstInt opComplementExprConstInt =
		  new OpComplementExprConstInt();  

	public static class OpComplementInt 
	    implements OperatorUnary {

	    public Object evaluate(CompEnv env, Object o)
            
	        {
	            Integer res = (Integer)o;
	            return new Integer(~res.intValue());
	        }
	}
	static final OpComplementInt opComplementInt =
		new OpComplementInt();  

	public static class OpComplementLong 
	    implements OperatorUnary {

	    public Object evaluate(CompEnv env, Object o)
            
	        {
	            Long res = (Long)o;
	            return new Long(~res.longValue());
	        }
	}
	static final OpComplementLong opComplementLong =
		new OpComplementLong();  

	public static class OpComplementShort 
	    implements OperatorUnary {

	    public Object evaluate(CompEnv env, Object o)
            
	        {
	            Short res = (Short)o;
	            // The ~ operator promotes the short to int, so the cast is needed to store the
	            // result back as a Short; for example, 255 gives ~255 = -256, which fits in 16
	            // bits.
	            return new Short((short)(~res.shortValue()));
	        }
	}
	static final OpComplementShort opComplementShort =
		new OpComplementShort();  

	public static class OpComplementByte 
	    implements OperatorUnary {

	    public Object evaluate(CompEnv env, Object o)
            
	        {
	            Byte res = (Byte)o;
	            // This uses the same promotion and narrowing as the short case; for example, 0
	            // becomes -1 as an int, and the cast keeps it as byte -1.
	            return new Byte((byte)(~res.byteValue()));
	        }
	}
	static final OpComplementByte opComplementByte =
		new OpComplementByte();  

    public static void registerTo(OperatorFactory f) {
    	// Each call pairs "~" with one operand class; Character, Float and Double get no
    	// complement here.
    	f.register("~",opComplementExprConstInt,ExprConstInt.class);
        f.register("~",opComplementInt,Integer.class);
        f.register("~",opComplementLong,Long.class);
        f.register("~",opComplementShort,Short.class);
        f.register("~",opComplementByte,Byte.class);
    }

}
