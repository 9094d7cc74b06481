/*
 * Implements the ++ operator for boxed integral types and Character, with one shared stateless
 * OperatorUnary per type bound by registerTo to the class it handles. Each handler returns a new
 * boxed value one greater than its operand and leaves the operand itself unchanged.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;

public class OpsInc {


            public static class OpIncInt implements OperatorUnary {

            @Override
            public Object evaluate(CompEnv env, Object operand) {
                
                Number res = (Number) operand;
                // int addition wraps, so Integer.MAX_VALUE increments to Integer.MIN_VALUE.
                return new Integer(res.intValue() + 1);
            }

        }

            static final OpIncInt opIncInt = new OpIncInt();
            public static class OpIncLong implements OperatorUnary {

            @Override
            public Object evaluate(CompEnv env, Object operand) {
                
                Number res = (Number) operand;
                // long addition wraps the same way, so Long.MAX_VALUE increments to
                // Long.MIN_VALUE.
                return new Long(res.longValue() + 1);
            }

        }

            static final OpIncLong opIncLong = new OpIncLong();
            public static class OpIncShort implements OperatorUnary {

            @Override
            public Object evaluate(CompEnv env, Object operand) {
                
                Number res = (Number) operand;
                // The sum is computed in int and cast back, so 32767 becomes -32768 rather than
                // 32768.
                return new Short((short) (res.shortValue() + 1));
            }

        }

            static final OpIncShort opIncShort = new OpIncShort();
            public static class OpIncByte implements OperatorUnary {

            @Override
            public Object evaluate(CompEnv env, Object operand) {
                
                Number res = (Number) operand;
                // Same narrowing as for Short: 127 plus one wraps to -128.
                return new Byte((byte) (res.byteValue() + 1));
            }

        }

            static final OpIncByte opIncByte = new OpIncByte();
            public static class OpIncChar implements OperatorUnary {

            @Override
            public Object evaluate(CompEnv env, Object operand) {
                
                Character res = (Character) operand;
                return new Character((char) (res + 1));
            }

        }

            static final OpIncChar opIncChar = new OpIncChar();
            public static void registerTo(OperatorFactory factory) {
                
        factory.register("++", opIncLong, Long.class);
        factory.register("++", opIncInt, Integer.class);
        factory.register("++", opIncShort, Short.class);
        factory.register("++", opIncByte, Byte.class);
        factory.register("++", opIncChar, Character.class);
        
    }
}
