/*
 * Implements the decrement operator "--" for Long, Integer, Short, Byte and Character operands.
 * Each variant is a stateless OperatorUnary held in a shared static instance. Each returns a new
 * boxed value one below its input and leaves the input untouched. registerTo binds each instance
 * to the one operand class it handles.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;

public class OpsDec {
    
    public static class OpDecInt 
        implements OperatorUnary {

            public Object evaluate(CompEnv env,Object operand)
            {
                Number res = (Number)operand;
                // Integer arithmetic wraps, so Integer.MIN_VALUE minus 1 gives Integer.MAX_VALUE.
                return new Integer(res.intValue()-1);
            }
        }
    static final OpDecInt opDecInt =
		new OpDecInt();

    public static class OpDecLong 
        implements OperatorUnary {

            public Object evaluate(CompEnv env,Object operand)
            {
                Number res = (Number)operand;
                return new Long(res.longValue()-1);
            }
        }
    static final OpDecLong opDecLong =
		new OpDecLong();

    public static class OpDecShort 
                implements OperatorUnary {

            public Object evaluate(CompEnv env,Object operand)
            {
                Number res = (Number)operand;
                // The subtraction happens in int and is narrowed back, so -32768 minus 1 wraps to
                // 32767.
                return new Short((short)(res.shortValue()-1));
            }
        }
    static final OpDecShort opDecShort =
		new OpDecShort();

    public static class OpDecByte 
        implements OperatorUnary {

            public Object evaluate(CompEnv env,Object operand)
            {
                Number res = (Number)operand;
                // The subtraction is narrowed the same way, so -128 minus 1 wraps to 127.
                return new Byte((byte)(res.byteValue()-1));
            }
        }
    static final OpDecByte opDecByte =
		new OpDecByte();

    public static class OpDecChar 
                implements OperatorUnary {

            public Object evaluate(CompEnv env,Object operand)
            {
                Character res = (Character)operand;
                return new Character((char)(res.charValue()-1));
            }
        }

    static final OpDecChar opDecChar =
		new OpDecChar();

    public static void registerTo(OperatorFactory f) {
        f.register("--", opDecLong,Long.class);
        f.register("--", opDecInt,Integer.class);
        f.register("--", opDecShort,Short.class);
        f.register("--", opDecByte,Byte.class);
        f.register("--", opDecChar,Character.class);
        
    }
}
