/*
 * Implements the "<" comparison for the calculator as one small OperatorBinary class per kind of
 * operand pair, each with one static instance. registerTo hands those instances to an
 * OperatorFactory under the symbol "<", together with the classes of the left and right operands.
 * Five evaluators take constant expression nodes (ExprConstInt, ExprConstChar, ExprConstDouble)
 * and return a new ExprConstBoolean placed at the left operand's source position. The rest take
 * boxed Java values and return Boolean.TRUE or Boolean.FALSE. No evaluator has fields, so one
 * instance serves every registration that names it.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstBoolean;
import com.welrator.calc.ExprConstChar;
import com.welrator.calc.ExprConstDouble;
import com.welrator.calc.ExprConstInt;

public class OpsLess {

    /**
     * Compares two integer constant nodes. It reads each node's value as a Number, so a constant
     * holding anything else fails with ClassCastException before any comparison happens.
     */
    public static class OpLessExprConstIntExprConstInt implements OperatorBinary {
        public OpLessExprConstIntExprConstInt() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            ExprConstInt op1 = (ExprConstInt) operand1;
            ExprConstInt op2 = (ExprConstInt) operand2;

            Number res1 = (Number) op1.getConst();
            Number res2 = (Number) op2.getConst();

            ExprConstBoolean res = null;

            // Long arithmetic is used if either side is a Long, because intValue truncates a Long
            // to its low 32 bits. For example, 4294967296L < 1 compared as ints would be 0 < 1,
            // which is true; compared as longs it is correctly false.
            if (res1 instanceof Long || res2 instanceof Long) {
                res = new ExprConstBoolean(res1.longValue() < res2.longValue());
            } else {
                res = new ExprConstBoolean(res1.intValue() < res2.intValue());
            }

            // The result node takes the left operand's position, so anything reported about the
            // comparison points at where the expression starts.
            res.setSourcePos(op1);
            return res;

        }

    }

    /**
     * The one shared instance that registerTo passes to the factory; the factory gets this object,
     * not a new one per call.
     */
    static final OpLessExprConstIntExprConstInt opLessExprConstIntExprConstInt =
            new OpLessExprConstIntExprConstInt();


    /**
     * Compares an integer constant with a char constant by the char's numeric code. For example,
     * 65 < 'B' is 65 < 66, which gives true.
     */
    public static class OpLessExprConstIntExprConstChar implements OperatorBinary {
        public OpLessExprConstIntExprConstChar() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            ExprConstInt op1 = (ExprConstInt) operand1;
            ExprConstChar op2 = (ExprConstChar) operand2;

            Number res1 = (Number) op1.getConst();
            Character res2 = (Character) op2.getConst();

            ExprConstBoolean res = null;

            // Only the left side needs the Long check, since any char value fits in an int without
            // loss.
            if (res1 instanceof Long) {
                res = new ExprConstBoolean(res1.longValue() < res2.charValue());
            } else {
                res = new ExprConstBoolean(res1.intValue() < res2.charValue());
            }

            res.setSourcePos(op1);
            return res;

        }
    }

    static final OpLessExprConstIntExprConstChar opLessExprConstIntExprConstChar =
            new OpLessExprConstIntExprConstChar();


    /**
     * Any comparison that has a double constant on either side is done in double arithmetic. A NaN
     * on either side makes "<" false.
     */
    public static class OpLessExprConstIntExprConstDouble implements OperatorBinary {
        public OpLessExprConstIntExprConstDouble() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            ExprConstInt op1 = (ExprConstInt) operand1;
            ExprConstDouble op2 = (ExprConstDouble) operand2;

            Number res1 = (Number) op1.getConst();
            Number res2 = (Number) op2.getConst();

            ExprConstBoolean res = new ExprConstBoolean(res1.doubleValue() < res2.doubleValue());

            res.setSourcePos(op1);
            return res;

        }
    }

    static final OpLessExprConstIntExprConstDouble opLessExprConstIntExprConstDouble =
            new OpLessExprConstIntExprConstDouble();


    /**
     * Mirrors the int-and-double evaluator with the operands swapped, again comparing as doubles.
     */
    public static class OpLessExprConstDoubleExprConstInt implements OperatorBinary {
        public OpLessExprConstDoubleExprConstInt() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            ExprConstDouble op1 = (ExprConstDouble) operand1;
            ExprConstInt op2 = (ExprConstInt) operand2;

            Number res1 = (Number) op1.getConst();
            Number res2 = (Number) op2.getConst();

            ExprConstBoolean res = new ExprConstBoolean(res1.doubleValue() < res2.doubleValue());

            res.setSourcePos(op1);
            return res;

        }
    }

    static final OpLessExprConstDoubleExprConstInt opLessExprConstDoubleExprConstInt =
            new OpLessExprConstDoubleExprConstInt();


    /**
     * Compares two double constants by doubleValue; NaN compared with anything gives false.
     */
    public static class OpLessExprConstDoubleExprConstDouble implements OperatorBinary {
        public OpLessExprConstDoubleExprConstDouble() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            ExprConstDouble op1 = (ExprConstDouble) operand1;
            ExprConstDouble op2 = (ExprConstDouble) operand2;

            Number res1 = (Number) op1.getConst();
            Number res2 = (Number) op2.getConst();

            ExprConstBoolean res = new ExprConstBoolean(res1.doubleValue() < res2.doubleValue());

            res.setSourcePos(op1);
            return res;

        }
    }

    static final OpLessExprConstDoubleExprConstDouble opLessExprConstDoubleExprConstDouble =
            new OpLessExprConstDoubleExprConstDouble();


    /**
     * Registered for every pairing of Byte, Short and Integer. intValue holds all three types
     * without loss, so a single int comparison covers all nine pairs.
     */
    public static class OpLessInt implements OperatorBinary {
        public OpLessInt() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Number res1 = (Number) operand1;
            Number res2 = (Number) operand2;

            if (res1.intValue() < res2.intValue())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;

        }
    }

    static final OpLessInt opLessInt =
            new OpLessInt();


    /**
     * Byte, Short or Integer on the left against a Character on the right. The char widens to its
     * numeric code, so 97 < 'b' gives true (97 < 98).
     */
    public static class OpLessIntChar implements OperatorBinary {
        public OpLessIntChar() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Number res1 = (Number) operand1;
            Character res2 = (Character) operand2;

            if (res1.intValue() < res2.charValue())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;

        }
    }

    static final OpLessIntChar opLessIntChar =
            new OpLessIntChar();


    /**
     * Registered whenever a Long meets a Byte, Short, Integer or another Long. longValue widens
     * the smaller types without loss, so no value is truncated.
     */
    public static class OpLessLong implements OperatorBinary {
        public OpLessLong() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Number res1 = (Number) operand1;
            Number res2 = (Number) operand2;

            if (res1.longValue() < res2.longValue())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;

        }
    }

    static final OpLessLong opLessLong =
            new OpLessLong();


    /**
     * Long on the left against a Character; the char widens to a long holding its numeric code.
     */
    public static class OpLessLongChar implements OperatorBinary {
        public OpLessLongChar() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Number res1 = (Number) operand1;
            Character res2 = (Character) operand2;

            if (res1.longValue() < res2.charValue())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;

        }
    }

    static final OpLessLongChar opLessLongChar =
            new OpLessLongChar();


    /**
     * Registered for every numeric pair that includes a Float or Double, so both sides are
     * compared as doubles. A Float widens to double exactly, and a NaN on either side yields
     * FALSE.
     */
    public static class OpLessDouble implements OperatorBinary {
        public OpLessDouble() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Number res1 = (Number) operand1;
            Number res2 = (Number) operand2;

            if (res1.doubleValue() < res2.doubleValue())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;

        }
    }

    static final OpLessDouble opLessDouble =
            new OpLessDouble();


    /**
     * Compares two chars by their UTF-16 code units, so 'Z' < 'a' is true (90 < 97).
     */
    public static class OpLessCharChar implements OperatorBinary {
        public OpLessCharChar() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Character res1 = (Character) operand1;
            Character res2 = (Character) operand2;

            if (res1.charValue() < res2.charValue())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;

        }
    }

    static final OpLessCharChar opLessCharChar =
            new OpLessCharChar();


    /**
     * Character on the left against Byte, Short, Integer or Long; the char is promoted to the
     * other side's width.
     */
    public static class OpLessCharInt implements OperatorBinary {
        public OpLessCharInt() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Character res1 = (Character) operand1;
            Number res2 = (Number) operand2;

            // A Long right operand takes the long path so it is not cut to 32 bits; the other
            // integer types compare safely as int.
            if (res2 instanceof Long) {
                if (res1.charValue() < res2.longValue())
                    return Boolean.TRUE;
                else
                    return Boolean.FALSE;
            } else {
                if (res1.charValue() < res2.intValue())
                    return Boolean.TRUE;
                else
                    return Boolean.FALSE;
            }
        }
    }

    static final OpLessCharInt opLessCharInt =
            new OpLessCharInt();

    /**
     * Compares a char with a string by turning the char into a one-character string first.
     */
    public static class OpLessCharString implements OperatorBinary {
        public OpLessCharString() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            // A one-character string lets the ordering below match string-to-string ordering. For
            // example, 'a' < "ab" is true because "a" is a shorter prefix, while 'b' < "ab" is
            // false because 'b' comes after 'a'.
            String res1 = new String(new char[]{((Character) operand1).charValue()});
            String res2 = (String) operand2;

            // compareTo returns a negative number exactly when the left string sorts before the
            // right, so only a negative result means "less".
            if (res1.compareTo(res2) < 0) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
    }

    static final OpLessCharString opLessCharString =
            new OpLessCharString();

    /**
     * String.compareTo orders strings by UTF-16 code unit and is case-sensitive, so "Z" < "a" is
     * true. When one string is a prefix of the other, the shorter one is smaller.
     */
    public static class OpLessStringString implements OperatorBinary {
        public OpLessStringString() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            String res1 = (String) operand1;
            String res2 = (String) operand2;
            if (res1.compareTo(res2) < 0) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
    }

    static final OpLessStringString opLessStringString =
            new OpLessStringString();

    /**
     * Mirror of the char-and-string case. 'x' becomes "x", so "abc" < 'x' is true because 'a'
     * sorts before 'x'.
     */
    public static class OpLessStringChar implements OperatorBinary {
        public OpLessStringChar() {

        }

        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            String res1 = (String) operand1;
            String res2 = new String(new char[]{((Character) operand2).charValue()});

            if (res1.compareTo(res2) < 0) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
    }

    static final OpLessStringChar opLessStringChar =
            new OpLessStringChar();


    /**
     * Binds each evaluator to "<" and a pair of operand classes, left class first. The same
     * instance can appear under several class pairs, and the pair order matters:
     * Integer-then-Character and Character-then-Integer use different evaluators.
     */
    public static void registerTo(OperatorFactory factory) {
        // Constant-node pairs; these evaluators return expression nodes instead of plain Booleans.
        factory.register("<", opLessExprConstIntExprConstInt, ExprConstInt.class, ExprConstInt.class);
        factory.register("<", opLessExprConstIntExprConstChar, ExprConstInt.class, ExprConstChar.class);
        factory.register("<", opLessExprConstIntExprConstDouble, ExprConstInt.class, ExprConstDouble.class);
        factory.register("<", opLessExprConstDoubleExprConstInt, ExprConstDouble.class, ExprConstInt.class);
        factory.register("<", opLessExprConstDoubleExprConstDouble, ExprConstDouble.class, ExprConstDouble.class);


        // Byte, Short and Integer operands share the int evaluator, and pair with Character
        // through the int-char evaluator.
        factory.register("<", opLessInt, Byte.class, Byte.class);
        factory.register("<", opLessInt, Byte.class, Short.class);
        factory.register("<", opLessInt, Byte.class, Integer.class);
        factory.register("<", opLessIntChar, Byte.class, Character.class);

        factory.register("<", opLessInt, Short.class, Byte.class);
        factory.register("<", opLessInt, Short.class, Short.class);
        factory.register("<", opLessInt, Short.class, Integer.class);
        factory.register("<", opLessIntChar, Short.class, Character.class);

        factory.register("<", opLessInt, Integer.class, Byte.class);
        factory.register("<", opLessInt, Integer.class, Short.class);
        factory.register("<", opLessInt, Integer.class, Integer.class);
        factory.register("<", opLessIntChar, Integer.class, Character.class);

        // Any pairing of Long with Byte, Short, Integer or Long goes to the long evaluator; Long
        // against Character goes to the long-char evaluator.
        factory.register("<", opLessLong, Byte.class, Long.class);
        factory.register("<", opLessLong, Short.class, Long.class);
        factory.register("<", opLessLong, Integer.class, Long.class);
        factory.register("<", opLessLong, Long.class, Long.class);
        factory.register("<", opLessLong, Long.class, Byte.class);
        factory.register("<", opLessLong, Long.class, Short.class);
        factory.register("<", opLessLong, Long.class, Integer.class);
        factory.register("<", opLessLongChar, Long.class, Character.class);


        // Every pair with a Float or Double on either side goes to the double evaluator, whatever
        // the other numeric type is.
        factory.register("<", opLessDouble, Byte.class, Float.class);
        factory.register("<", opLessDouble, Short.class, Float.class);
        factory.register("<", opLessDouble, Integer.class, Float.class);
        factory.register("<", opLessDouble, Long.class, Float.class);
        factory.register("<", opLessDouble, Float.class, Float.class);
        factory.register("<", opLessDouble, Double.class, Float.class);

        factory.register("<", opLessDouble, Byte.class, Double.class);
        factory.register("<", opLessDouble, Short.class, Double.class);
        factory.register("<", opLessDouble, Integer.class, Double.class);
        factory.register("<", opLessDouble, Long.class, Double.class);
        factory.register("<", opLessDouble, Float.class, Double.class);
        factory.register("<", opLessDouble, Double.class, Double.class);

        factory.register("<", opLessDouble, Float.class, Byte.class);
        factory.register("<", opLessDouble, Float.class, Short.class);
        factory.register("<", opLessDouble, Float.class, Integer.class);
        factory.register("<", opLessDouble, Float.class, Long.class);

        factory.register("<", opLessDouble, Double.class, Byte.class);
        factory.register("<", opLessDouble, Double.class, Short.class);
        factory.register("<", opLessDouble, Double.class, Integer.class);
        factory.register("<", opLessDouble, Double.class, Long.class);

        // Character on the left is paired with Character and with each integer type; all four
        // integer types share the char-int evaluator.
        factory.register("<", opLessCharChar, Character.class, Character.class);
        factory.register("<", opLessCharInt, Character.class, Long.class);
        factory.register("<", opLessCharInt, Character.class, Integer.class);
        factory.register("<", opLessCharInt, Character.class, Short.class);
        factory.register("<", opLessCharInt, Character.class, Byte.class);

        // The string comparisons: char against string, string against string, and string against
        // char.
        factory.register("<", opLessCharString, Character.class, String.class);

        factory.register("<", opLessStringString, String.class, String.class);
        factory.register("<", opLessStringChar, String.class, Character.class);
    }


}
