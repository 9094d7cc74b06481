/*
 * Implements the >= comparison for many pairs of operand types, with one stateless OperatorBinary
 * per pairing and one shared instance of each held in a static field. The first five handlers fold
 * pairs of ExprConst nodes into a new ExprConstBoolean, while the rest compare plain boxed values
 * and return Boolean.TRUE or Boolean.FALSE. Each handler picks the width its pair needs (int, long
 * or double), and character/string pairs compare through String.compareTo. registerTo binds each
 * handler to ">=" with the operand classes it accepts; the unchecked casts in evaluate throw
 * ClassCastException for any other types.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstBoolean;
import com.welrator.calc.ExprConstChar;
import com.welrator.calc.ExprConstDouble;
import com.welrator.calc.ExprConstInt;

public class OpsGreaterOrEqual {

        /**
         * Folds two integer constant nodes; getConst may yield any Number, and a Long on either
         * side switches the comparison to 64 bits.
         */
        public static class OpGreaterOrEqualExprConstIntExprConstInt implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                ExprConstInt op0 = (ExprConstInt) operand0;
                ExprConstInt op1 = (ExprConstInt) operand1;
                Number res0 = (Number) op0.getConst();
                Number res1 = (Number) op1.getConst();

                ExprConstBoolean res;
                // Using intValue when one side is a Long would truncate it: 3000000000L.intValue()
                // is -1294967296, so 3000000000 >= 1 would come out false; longValue keeps both
                // sides exact, and an Integer widens to long without loss.
                if ((res0 instanceof Long) || (res1 instanceof Long)) res = new ExprConstBoolean(res0.longValue() >= res1.longValue());
                else res = new ExprConstBoolean(res0.intValue() >= res1.intValue());
                // The new node is given the left operand's source position, not the right one's.
                res.setSourcePos(op0);
                return res;
            }

        }

            /**
             * Handlers keep no state, so one instance per class serves every registration and
             * every call.
             */
            static final OpGreaterOrEqualExprConstIntExprConstInt opGreaterOrEqualExprConstIntExprConstInt = new OpGreaterOrEqualExprConstIntExprConstInt();
            /**
             * Compares an integer constant with a character constant; the Character unboxes to its
             * UTF-16 code, so 65 >= 'A' is true.
             */
            public static class OpGreaterOrEqualExprConstIntExprConstChar implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                ExprConstInt op0 = (ExprConstInt) operand0;
                ExprConstChar op1 = (ExprConstChar) operand1;
                Number res0 = (Number) op0.getConst();
                Character res1 = (Character) op1.getConst();

                ExprConstBoolean res;
                // Only the left side can be a Long here; the char widens to whichever of int or
                // long is used.
                if ((res0 instanceof Long)) res = new ExprConstBoolean(res0.longValue() >= res1);
                else res = new ExprConstBoolean(res0.intValue() >= res1);
                res.setSourcePos(op0);
                return res;
            }

        }

            static final OpGreaterOrEqualExprConstIntExprConstChar opGreaterOrEqualExprConstIntExprConstChar = new OpGreaterOrEqualExprConstIntExprConstChar();
            /**
             * Mixed integer/double constants are both widened to double; an int converts exactly,
             * while a long whose magnitude exceeds 2^53 rounds to the nearest double before
             * comparing.
             */
            public static class OpGreaterOrEqualExprConstIntExprConstDouble implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                ExprConstInt op0 = (ExprConstInt) operand0;
                ExprConstDouble op1 = (ExprConstDouble) operand1;
                Number res0 = (Number) op0.getConst();
                Number res1 = (Number) op1.getConst();

                // A NaN operand makes >= false, so NaN compared with any number folds to a false
                // constant.
                ExprConstBoolean res = new ExprConstBoolean(res0.doubleValue() >= res1.doubleValue());
                res.setSourcePos(op0);
                return res;
            }

        }

            static final OpGreaterOrEqualExprConstIntExprConstDouble opGreaterOrEqualExprConstIntExprConstDouble = new OpGreaterOrEqualExprConstIntExprConstDouble();
            /**
             * Same as the int/double handler with the operands swapped; the source position still
             * comes from the left operand, here the double.
             */
            public static class OpGreaterOrEqualExprConstDoubleExprConstInt implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                ExprConstDouble op0 = (ExprConstDouble) operand0;
                ExprConstInt op1 = (ExprConstInt) operand1;
                Number res0 = (Number) op0.getConst();
                Number res1 = (Number) op1.getConst();

                ExprConstBoolean res = new ExprConstBoolean(res0.doubleValue() >= res1.doubleValue());
                res.setSourcePos(op0);
                return res;
            }

        }

            static final OpGreaterOrEqualExprConstDoubleExprConstInt opGreaterOrEqualExprConstDoubleExprConstInt = new OpGreaterOrEqualExprConstDoubleExprConstInt();
            public static class OpGreaterOrEqualExprConstDoubleExprConstDouble implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                ExprConstDouble op0 = (ExprConstDouble) operand0;
                ExprConstDouble op1 = (ExprConstDouble) operand1;
                Number res0 = (Number) op0.getConst();
                Number res1 = (Number) op1.getConst();

                ExprConstBoolean res = new ExprConstBoolean(res0.doubleValue() >= res1.doubleValue());
                res.setSourcePos(op0);
                return res;
            }

        }

            static final OpGreaterOrEqualExprConstDoubleExprConstDouble opGreaterOrEqualExprConstDoubleExprConstDouble = new OpGreaterOrEqualExprConstDoubleExprConstDouble();

            /**
             * Handles plain boxed values; registerTo binds it only to Byte, Short and Integer
             * pairs, which all fit in int, so intValue loses nothing.
             */
            public static class OpGreaterOrEqualInt implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                Number res0 = (Number) operand0;
                Number res1 = (Number) operand1;

                // Returns the cached Boolean constants instead of allocating a new Boolean.
                if (res0.intValue() >= res1.intValue()) return Boolean.TRUE;
                else return Boolean.FALSE;
            }

        }

            static final OpGreaterOrEqualInt opGreaterOrEqualInt = new OpGreaterOrEqualInt();
            /**
             * Byte, Short or Integer against a Character: the char unboxes and widens to int, so
             * 97 >= 'a' is true.
             */
            public static class OpGreaterOrEqualIntChar implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                Number res0 = (Number) operand0;
                Character res1 = (Character) operand1;

                if (res0.intValue() >= res1) return Boolean.TRUE;
                else return Boolean.FALSE;
            }

        }

            static final OpGreaterOrEqualIntChar opGreaterOrEqualIntChar = new OpGreaterOrEqualIntChar();
            /**
             * Used whenever a Long meets a Byte, Short, Integer or Long; the smaller types widen
             * to long exactly.
             */
            public static class OpGreaterOrEqualLong implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                Number res0 = (Number) operand0;
                Number res1 = (Number) operand1;

                if (res0.longValue() >= res1.longValue()) return Boolean.TRUE;
                else return Boolean.FALSE;
            }

        }

            static final OpGreaterOrEqualLong opGreaterOrEqualLong = new OpGreaterOrEqualLong();
            /**
             * Long against Character; the char widens to long, and a null Character throws
             * NullPointerException when unboxed.
             */
            public static class OpGreaterOrEqualLongChar implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                Number res0 = (Number) operand0;
                Character res1 = (Character) operand1;

                if (res0.longValue() >= res1) return Boolean.TRUE;
                else return Boolean.FALSE;
            }

        }

            static final OpGreaterOrEqualLongChar opGreaterOrEqualLongChar = new OpGreaterOrEqualLongChar();
            /**
             * Every pairing registered with a Float or Double lands here; Float widens to double
             * exactly, and integer types convert to double.
             */
            public static class OpGreaterOrEqualDouble implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                Number res0 = (Number) operand0;
                Number res1 = (Number) operand1;

                // A NaN on either side makes the test false, so NaN >= NaN returns Boolean.FALSE.
                if (res0.doubleValue() >= res1.doubleValue()) return Boolean.TRUE;
                else return Boolean.FALSE;
            }

        }

            static final OpGreaterOrEqualDouble opGreaterOrEqualDouble = new OpGreaterOrEqualDouble();
            /**
             * Compares two chars by their UTF-16 code values, e.g. 'a' (97) >= 'Z' (90) is true.
             */
            public static class OpGreaterOrEqualCharChar implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                Character res0 = (Character) operand0;
                Character res1 = (Character) operand1;

                if (res0 >= res1) return Boolean.TRUE;
                else return Boolean.FALSE;
            }

        }

            static final OpGreaterOrEqualCharChar opGreaterOrEqualCharChar = new OpGreaterOrEqualCharChar();
            public static class OpGreaterOrEqualCharInt implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                Character res0 = (Character) operand0;
                Number res1 = (Number) operand1;

                // The Long branch matters because registerTo also sends Character/Long pairs here;
                // intValue would truncate 4294967393L (2^32 + 97) to 97 and report 'a' >= it as
                // true, while the long comparison gives false.
                if (res1 instanceof Long) {
                    if (res0 >= res1.longValue()) return Boolean.TRUE;
                    else return Boolean.FALSE;
                } else {
                    if (res0 >= res1.intValue()) return Boolean.TRUE;
                    else return Boolean.FALSE;
                }
            }

        }

            static final OpGreaterOrEqualCharInt opGreaterOrEqualCharInt = new OpGreaterOrEqualCharInt();
            /**
             * Character against String: the char becomes a one-character String, so the test is
             * lexicographic, not numeric.
             */
            public static class OpGreaterOrEqualCharString implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                String res0 = new String(new char[] { (Character) operand0 });
                String res1 = (String) operand1;

                // compareTo orders by UTF-16 code units and then by length, so 'b' >= "ba" is
                // false ("b" is a shorter prefix) while 'c' >= "ba" is true.
                if (res0.compareTo(res1) >= 0) return Boolean.TRUE;
                else return Boolean.FALSE;
            }

        }

            static final OpGreaterOrEqualCharString opGreaterOrEqualCharString = new OpGreaterOrEqualCharString();
            /**
             * Lexicographic comparison of two strings; a null on either side throws
             * NullPointerException.
             */
            public static class OpGreaterOrEqualStringString implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                String res0 = (String) operand0;
                String res1 = (String) operand1;

                if (res0.compareTo(res1) >= 0) return Boolean.TRUE;
                else return Boolean.FALSE;
            }

        }

            static final OpGreaterOrEqualStringString opGreaterOrEqualStringString = new OpGreaterOrEqualStringString();
            /**
             * Counterpart of the Character/String handler, wrapping the right-hand char instead;
             * "a" >= 'a' is true because equal strings compare to 0.
             */
            public static class OpGreaterOrEqualStringChar implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                String res0 = (String) operand0;
                String res1 = new String(new char[] { (Character) operand1 });

                if (res0.compareTo(res1) >= 0) return Boolean.TRUE;
                else return Boolean.FALSE;
            }

        }

            static final OpGreaterOrEqualStringChar opGreaterOrEqualStringChar = new OpGreaterOrEqualStringChar();
            /**
             * Registers every handler under ">=" with its left and right operand classes; one
             * handler may appear under many class pairs, and the pairing decides which width or
             * string rule applies.
             */
            public static void registerTo(OperatorFactory factory) {
                
        // The five constant-node pairs come first; these return ExprConstBoolean nodes rather than
        // Boolean values.
        factory.register(">=", opGreaterOrEqualExprConstIntExprConstInt, ExprConstInt.class, ExprConstInt.class); 
        factory.register(">=", opGreaterOrEqualExprConstIntExprConstChar, ExprConstInt.class, ExprConstChar.class); 
        factory.register(">=", opGreaterOrEqualExprConstIntExprConstDouble, ExprConstInt.class, ExprConstDouble.class); 
        factory.register(">=", opGreaterOrEqualExprConstDoubleExprConstInt, ExprConstDouble.class, ExprConstInt.class); 
        factory.register(">=", opGreaterOrEqualExprConstDoubleExprConstDouble, ExprConstDouble.class, ExprConstDouble.class); 
        // Byte, Short and Integer pairs all fit in int.
        factory.register(">=", opGreaterOrEqualInt, Byte.class, Byte.class);
        factory.register(">=", opGreaterOrEqualInt, Byte.class, Short.class);
        factory.register(">=", opGreaterOrEqualInt, Byte.class, Integer.class);
        factory.register(">=", opGreaterOrEqualIntChar, Byte.class, Character.class);
        factory.register(">=", opGreaterOrEqualInt, Short.class, Byte.class);
        factory.register(">=", opGreaterOrEqualInt, Short.class, Short.class);
        factory.register(">=", opGreaterOrEqualInt, Short.class, Integer.class);
        factory.register(">=", opGreaterOrEqualIntChar, Short.class, Character.class);
        factory.register(">=", opGreaterOrEqualInt, Integer.class, Byte.class);
        factory.register(">=", opGreaterOrEqualInt, Integer.class, Short.class);
        factory.register(">=", opGreaterOrEqualInt, Integer.class, Integer.class);
        factory.register(">=", opGreaterOrEqualIntChar, Integer.class, Character.class);
        // A Long on either side, with any other integer type, compares as long.
        factory.register(">=", opGreaterOrEqualLong, Byte.class, Long.class);
        factory.register(">=", opGreaterOrEqualLong, Short.class, Long.class);
        factory.register(">=", opGreaterOrEqualLong, Integer.class, Long.class);
        factory.register(">=", opGreaterOrEqualLong, Long.class, Long.class);
        factory.register(">=", opGreaterOrEqualLong, Long.class, Byte.class);
        factory.register(">=", opGreaterOrEqualLong, Long.class, Short.class);
        factory.register(">=", opGreaterOrEqualLong, Long.class, Integer.class);
        factory.register(">=", opGreaterOrEqualLongChar, Long.class, Character.class);
        // A Float or Double on either side compares as double.
        factory.register(">=", opGreaterOrEqualDouble, Byte.class, Float.class);
        factory.register(">=", opGreaterOrEqualDouble, Short.class, Float.class);
        factory.register(">=", opGreaterOrEqualDouble, Integer.class, Float.class);
        factory.register(">=", opGreaterOrEqualDouble, Long.class, Float.class);
        factory.register(">=", opGreaterOrEqualDouble, Float.class, Float.class);
        factory.register(">=", opGreaterOrEqualDouble, Double.class, Float.class);
        factory.register(">=", opGreaterOrEqualDouble, Byte.class, Double.class);
        factory.register(">=", opGreaterOrEqualDouble, Short.class, Double.class);
        factory.register(">=", opGreaterOrEqualDouble, Integer.class, Double.class);
        factory.register(">=", opGreaterOrEqualDouble, Long.class, Double.class);
        factory.register(">=", opGreaterOrEqualDouble, Float.class, Double.class);
        factory.register(">=", opGreaterOrEqualDouble, Double.class, Double.class);
        factory.register(">=", opGreaterOrEqualDouble, Float.class, Byte.class);
        factory.register(">=", opGreaterOrEqualDouble, Float.class, Short.class);
        factory.register(">=", opGreaterOrEqualDouble, Float.class, Integer.class);
        factory.register(">=", opGreaterOrEqualDouble, Float.class, Long.class);
        factory.register(">=", opGreaterOrEqualDouble, Double.class, Byte.class);
        factory.register(">=", opGreaterOrEqualDouble, Double.class, Short.class);
        factory.register(">=", opGreaterOrEqualDouble, Double.class, Integer.class);
        factory.register(">=", opGreaterOrEqualDouble, Double.class, Long.class);
        // Character with Character compares by code; Character with any integer type, Long
        // included, goes through opGreaterOrEqualCharInt.
        factory.register(">=", opGreaterOrEqualCharChar, Character.class, Character.class);
        factory.register(">=", opGreaterOrEqualCharInt, Character.class, Long.class);
        factory.register(">=", opGreaterOrEqualCharInt, Character.class, Integer.class);
        factory.register(">=", opGreaterOrEqualCharInt, Character.class, Short.class);
        factory.register(">=", opGreaterOrEqualCharInt, Character.class, Byte.class);
        // Character and String mix by turning the char into a one-character String.
        factory.register(">=", opGreaterOrEqualCharString, Character.class, String.class);
        factory.register(">=", opGreaterOrEqualStringString, String.class, String.class);
        factory.register(">=", opGreaterOrEqualStringChar, String.class, Character.class);
        
    }
}
