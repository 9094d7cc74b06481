/*
 * Implements the "==" operator of an expression calculator as a set of stateless OperatorBinary
 * classes, each with one shared static instance, that registerTo hands to an OperatorFactory with
 * the pair of operand classes each one handles. One family folds compile-time constants: it reads
 * the values out of ExprConstInt, ExprConstChar or ExprConstDouble nodes and returns a new
 * ExprConstBoolean. The other family compares plain boxed Java values at run time and returns a
 * Boolean. Numeric pairs are widened to a common type (int, long or double) before comparing,
 * chars compare by UTF-16 code unit, strings by content, and null pairings by reference identity.
 * registerTo must run on a factory before any of these operators can be looked up through it.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstBoolean;
import com.welrator.calc.ExprConstChar;
import com.welrator.calc.ExprConstDouble;
import com.welrator.calc.ExprConstInt;

/**
 * Has no state of its own; each nested operator keeps no fields, so its single static instance can
 * be shared by every registration that uses it.
 */
public class OpsEqual {
    /**
     * Folds "==" over two integer constants into a boolean constant node, so the comparison is
     * done once at compile time instead of at each evaluation.
     */
    static public class OpEqualExprConstIntExprConstInt implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            ExprConstInt op1 = (ExprConstInt) operand1;
            ExprConstInt op2 = (ExprConstInt) operand2;
            Number res1 = (Number)op1.getConst();
            Number res2 = (Number)op2.getConst();
            ExprConstBoolean res;
            // Either constant may hold a Long, so both sides are widened to long in that case;
            // comparing as int would cut off the high bits. For example, 4294967297L has intValue
            // 1, so an int comparison against 1 would give true, while the long comparison gives
            // false.
            if (res1 instanceof Long || res2 instanceof Long) {
                res = new ExprConstBoolean(res1.longValue() == res2.longValue());
            } else {
                res = new ExprConstBoolean(res1.intValue() == res2.intValue());
            }
            // The folded node takes the left operand's source position, so any later message about
            // the result points at where the comparison starts.
            res.setSourcePos(op1);
            return res;
        }
    }
    static final OpEqualExprConstIntExprConstInt opEqualExprConstIntExprConstInt = new OpEqualExprConstIntExprConstInt();
    static public class OpEqualExprConstIntExprConstChar implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            ExprConstInt op1 = (ExprConstInt) operand1;
            ExprConstChar op2 = (ExprConstChar) operand2;
            Number res1 = (Number)op1.getConst();
            Character res2 = (Character)op2.getConst();
            ExprConstBoolean res;
            // Only the int side is checked for Long, because a char always fits in an int without
            // loss; the char is widened to match whichever width the int side uses.
            if (res1 instanceof Long) {
                res = new ExprConstBoolean(res1.longValue() == res2.charValue());
            } else {
                res = new ExprConstBoolean(res1.intValue() == res2.charValue());
            }
            res.setSourcePos(op1);
            return res;
        }
    }
    static final OpEqualExprConstIntExprConstChar opEqualExprConstIntExprConstChar = new OpEqualExprConstIntExprConstChar();
    static public class OpEqualExprConstIntExprConstDouble implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            // Mixed int and double constants are both widened to double, so 3 == 3.0 folds to
            // true. A long beyond 2^53 is rounded to the nearest double before the comparison.
            ExprConstInt op1 = (ExprConstInt) operand1;
            ExprConstDouble op2 = (ExprConstDouble) operand2;
            Number res1 = (Number)op1.getConst();
            Number res2 = (Number)op2.getConst();
            ExprConstBoolean res = new ExprConstBoolean(res1.doubleValue() == res2.doubleValue());
            res.setSourcePos(op1);
            return res;
        }
    }
    static final OpEqualExprConstIntExprConstDouble opEqualExprConstIntExprConstDouble = new OpEqualExprConstIntExprConstDouble();
    static public class OpEqualExprConstDoubleExprConstInt  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            // Mirror of the int-double case with the operands swapped; the result still takes its
            // source position from the left operand, here the double.
            ExprConstDouble op1 = (ExprConstDouble) operand1;
            ExprConstInt op2 = (ExprConstInt) operand2;
            Number res1 = (Number)op1.getConst();
            Number res2 = (Number)op2.getConst();
            ExprConstBoolean res = new ExprConstBoolean(res1.doubleValue() == res2.doubleValue());
            res.setSourcePos(op1);
            return res;
        }
    }
    static final OpEqualExprConstDoubleExprConstInt opEqualExprConstDoubleExprConstInt = new OpEqualExprConstDoubleExprConstInt();
    static public class OpEqualExprConstDoubleExprConstDouble  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            ExprConstDouble op1 = (ExprConstDouble) operand1;
            ExprConstDouble op2 = (ExprConstDouble) operand2;
            Number res1 = (Number)op1.getConst();
            Number res2 = (Number)op2.getConst();
            // Uses primitive double ==, so NaN is never equal to anything, including itself, while
            // 0.0 and -0.0 compare as equal.
            ExprConstBoolean res = new ExprConstBoolean(res1.doubleValue() == res2.doubleValue());
            res.setSourcePos(op1);
            return res;
        }
    }
    static final OpEqualExprConstDoubleExprConstDouble opEqualExprConstDoubleExprConstDouble = new OpEqualExprConstDoubleExprConstDouble();
    /**
     * Runtime comparison of boxed values that registerTo uses only for pairs drawn from Byte,
     * Short and Integer, all of which fit in an int without loss; the boolean result is autoboxed
     * to Boolean.
     */
    static public class OpEqualInt  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Number res1 = (Number)operand1;
            Number res2 = (Number)operand2;
            // Both sides are compared by numeric value, so a Byte 5 and an Integer 5 are equal
            // even though Byte.equals(Integer) would be false.
            if (res1.intValue() == res2.intValue()) {
                return true;
            } else {
                return false;
            }
        }
    }
    static final OpEqualInt opEqualInt = new OpEqualInt();
    /**
     * Used when the left side is a Byte, Short or Integer and the right side is a Character; the
     * char is widened to int, so 65 == 'A' gives true.
     */
    static public class OpEqualIntChar  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Number res1 = (Number)operand1;
            Character res2 = (Character)operand2;
            if (res1.intValue() == res2.charValue()) {
                return true;
            } else {
                return false;
            }
        }
    }
    static final OpEqualIntChar opEqualIntChar = new OpEqualIntChar();
    /**
     * Chosen by registerTo whenever a Long meets a Byte, Short, Integer or Long, so both sides are
     * widened to long and no high bits are lost.
     */
    static public class OpEqualLong  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Number res1 = (Number)operand1;
            Number res2 = (Number)operand2;
            if (res1.longValue() == res2.longValue()) {
                return true;
            } else {
                return false;
            }
        }
    }
    static final OpEqualLong opEqualLong = new OpEqualLong();
    /**
     * Long on the left and Character on the right; the char widens to long, so the comparison is
     * by code unit value.
     */
    static public class OpEqualLongChar  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Number res1 = (Number)operand1;
            Character res2 = (Character)operand2;
            if (res1.longValue() == res2.charValue()) {
                return true;
            } else {
                return false;
            }
        }
    }
    static final OpEqualLongChar opEqualLongChar = new OpEqualLongChar();
    /**
     * Chosen by registerTo whenever either side is a Float or a Double. A Float is widened exactly
     * to double, so 0.1f == 0.1 gives false, because 0.1f widens to 0.10000000149011612. NaN is
     * never equal to anything here either.
     */
    static public class OpEqualDouble  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Number res1 = (Number)operand1;
            Number res2 = (Number)operand2;
            if (res1.doubleValue() == res2.doubleValue()) {
                return true;
            } else {
                return false;
            }
        }
    }
    static final OpEqualDouble opEqualDouble = new OpEqualDouble();
    /**
     * Compares the two chars by value, not by Character object identity, so two separately boxed
     * 'x' values are equal.
     */
    static public class OpEqualCharChar  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Character res1 = (Character)operand1;
            Character res2 = (Character)operand2;
            if (res1.charValue() == res2.charValue()) {
                return true;
            } else {
                return false;
            }
        }
    }
    static final OpEqualCharChar opEqualCharChar = new OpEqualCharChar();
    
    /**
     * The right side may be a Long, Integer, Short or Byte; a Long is compared at long width and
     * the others at int width, so a large Long whose low 32 bits match the char is not counted as
     * equal.
     */
    static public class OpEqualCharInt  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Character res1 = (Character)operand1;
            Number res2 = (Number)operand2;
            if (res2 instanceof Long) {
                if (res1.charValue() == res2.longValue()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (res1.charValue() == res2.intValue()) {
                    return true;
                } else {
                    return false;
                }
            }
        }
    }
    static final OpEqualCharInt opEqualCharInt = new OpEqualCharInt();
    
    /**
     * A Character equals a String only when the String is exactly that one character: 'a' == "a"
     * gives true, while 'a' == "" and 'a' == "ab" give false.
     */
    static public class OpEqualCharString  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Character res1 = (Character)operand1;
            String  res2   = (String)operand2;
            // The length test comes first, so charAt(0) is never called on an empty string, which
            // would throw StringIndexOutOfBoundsException; the Character is unboxed for the char
            // comparison.
            if (res2.length() == 1 && res2.charAt(0) == res1) {
                return true;
            } else {
                return false;
            }
        }
    }
    static final OpEqualCharString opEqualCharString = new OpEqualCharString();
    static public class OpEqualStringString  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            String res1 = (String)operand1;
            String res2 = (String)operand2;
            // String.equals compares content character by character and is case-sensitive, so
            // "Abc" == "abc" gives false while two separately built "abc" strings give true.
            if (res1.equals(res2)) {
                return true;
            } else {
                return false;
            }
        }
    }
    static final OpEqualStringString opEqualStringString = new OpEqualStringString();
    static public class OpEqualStringChar  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            // Mirror of the Character-String rule with the sides swapped: "a" == 'a' gives true,
            // and any string whose length is not 1 gives false.
            String res1 = (String)operand1;
            Character res2 = (Character)operand2;
            if (res1.length() == 1 && res1.charAt(0) == res2) {
                return true;
            } else {
                return false;
            }
        }
    }
    static final OpEqualStringChar opEqualStringChar = new OpEqualStringChar();
    
    /**
     * Compares by reference identity and is registered only for pairings where at least one side's
     * class is null. Two nulls give true; a null against any boxed value or string gives false,
     * since a real object is never the same reference as null.
     */
    static public class OpEqualNull  implements OperatorBinary {
        
        @Override
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            if (operand1 == operand2) {
                return true;
            } else {
                return false;
            }
        }
    }
    
    static final OpEqualNull opEqualNull = new OpEqualNull();
    
    /**
     * Adds every "==" pairing to the factory, each as the operator instance followed by the left
     * and right operand classes; several pairings share one instance where the widening rule is
     * the same.
     */
    public static void registerTo(OperatorFactory factory) {
        // Constant-folding pairings on expression node classes; each of these operators casts both
        // operands to the node types listed here, so the registered classes must match the casts
        // inside evaluate.
        factory.register("==", opEqualExprConstIntExprConstInt, ExprConstInt.class         , ExprConstInt.class);
        factory.register("==", opEqualExprConstIntExprConstChar, ExprConstInt.class         , ExprConstChar.class);
        factory.register("==", opEqualExprConstIntExprConstDouble, ExprConstInt.class         , ExprConstDouble.class);
        factory.register("==", opEqualExprConstDoubleExprConstInt, ExprConstDouble.class      , ExprConstInt.class);
        factory.register("==", opEqualExprConstDoubleExprConstDouble, ExprConstDouble.class      , ExprConstDouble.class);
        // Byte, Short and Integer against each other and against Character all compare at int
        // width.
        factory.register("==", opEqualInt        , Byte.class                         , Byte.class);
        factory.register("==", opEqualInt        , Byte.class                         , Short.class);
        factory.register("==", opEqualInt        , Byte.class                         , Integer.class);
        factory.register("==", opEqualIntChar    , Byte.class                         , Character.class);
        factory.register("==", opEqualInt        , Short.class                        , Byte.class);
        factory.register("==", opEqualInt        , Short.class                        , Short.class);
        factory.register("==", opEqualInt        , Short.class                        , Integer.class);
        factory.register("==", opEqualIntChar    , Short.class                        , Character.class);
        factory.register("==", opEqualInt        , Integer.class                      , Byte.class);
        factory.register("==", opEqualInt        , Integer.class                      , Short.class);
        factory.register("==", opEqualInt        , Integer.class                      , Integer.class);
        factory.register("==", opEqualIntChar    , Integer.class                      , Character.class);
        // Any pairing that involves a Long, apart from Character on the left, compares at long
        // width.
        factory.register("==", opEqualLong       , Byte.class                         , Long.class);
        factory.register("==", opEqualLong       , Short.class                        , Long.class);
        factory.register("==", opEqualLong       , Integer.class                      , Long.class);
        factory.register("==", opEqualLong       , Long.class                         , Long.class);
        factory.register("==", opEqualLong       , Long.class                         , Byte.class);
        factory.register("==", opEqualLong       , Long.class                         , Short.class);
        factory.register("==", opEqualLong       , Long.class                         , Integer.class);
        factory.register("==", opEqualLongChar   , Long.class                         , Character.class);
        // Any pairing with Float or Double on either side goes through the double comparison,
        // including Float against Float.
        factory.register("==", opEqualDouble     , Byte.class                         , Float.class);
        factory.register("==", opEqualDouble     , Short.class                        , Float.class);
        factory.register("==", opEqualDouble     , Integer.class                      , Float.class);
        factory.register("==", opEqualDouble     , Long.class                         , Float.class);
        factory.register("==", opEqualDouble     , Float.class                        , Float.class);
        factory.register("==", opEqualDouble     , Double.class                       , Float.class);
        factory.register("==", opEqualDouble     , Byte.class                         , Double.class);
        factory.register("==", opEqualDouble     , Short.class                        , Double.class);
        factory.register("==", opEqualDouble     , Integer.class                      , Double.class);
        factory.register("==", opEqualDouble     , Long.class                         , Double.class);
        factory.register("==", opEqualDouble     , Float.class                        , Double.class);
        factory.register("==", opEqualDouble     , Double.class                       , Double.class);
        factory.register("==", opEqualDouble     , Float.class                        , Byte.class);
        factory.register("==", opEqualDouble     , Float.class                        , Short.class);
        factory.register("==", opEqualDouble     , Float.class                        , Integer.class);
        factory.register("==", opEqualDouble     , Float.class                        , Long.class);
        factory.register("==", opEqualDouble     , Double.class                       , Byte.class);
        factory.register("==", opEqualDouble     , Double.class                       , Short.class);
        factory.register("==", opEqualDouble     , Double.class                       , Integer.class);
        factory.register("==", opEqualDouble     , Double.class                       , Long.class);
        // Character on the left dispatches on the right side's class: another char, an integer
        // type through OpEqualCharInt, or a String through the one-character rule.
        factory.register("==", opEqualCharChar   , Character.class                    , Character.class);
        factory.register("==", opEqualCharInt    , Character.class                    , Long.class);
        factory.register("==", opEqualCharInt    , Character.class                    , Integer.class);
        factory.register("==", opEqualCharInt    , Character.class                    , Short.class);
        factory.register("==", opEqualCharInt    , Character.class                    , Byte.class);
        factory.register("==", opEqualCharString , Character.class                    , String.class);
        factory.register("==", opEqualStringString , String.class                     , String.class);
        factory.register("==", opEqualStringChar , String.class                       , Character.class);
        // A null class stands for a null operand; it is paired with null and with each boxed type,
        // String and Object on both sides, all handled by reference identity.
        factory.register("==", opEqualNull       , null                               , null);
        factory.register("==", opEqualNull       , Byte.class                         , null);
        factory.register("==", opEqualNull       , null                               , Byte.class);
        factory.register("==", opEqualNull       , Short.class                        , null);
        factory.register("==", opEqualNull       , null                               , Short.class);
        factory.register("==", opEqualNull       , Character.class                    , null);
        factory.register("==", opEqualNull       , null                               , Character.class);
        factory.register("==", opEqualNull       , Integer.class                      , null);
        factory.register("==", opEqualNull       , null                               , Integer.class);
        factory.register("==", opEqualNull       , Long.class                         , null);
        factory.register("==", opEqualNull       , null                               , Long.class);
        factory.register("==", opEqualNull       , Float.class                        , null);
        factory.register("==", opEqualNull       , null                               , Float.class);
        factory.register("==", opEqualNull       , Double.class                       , null);
        factory.register("==", opEqualNull       , null                               , Double.class);
        factory.register("==", opEqualNull       , String.class                       , null);
        factory.register("==", opEqualNull       , null                               , String.class);
        // Object paired with null covers left or right operands of any other class compared
        // against null, for example a value of a class not listed above.
        factory.register("==", opEqualNull       , Object.class                       , null);
        factory.register("==", opEqualNull       , null                               , Object.class);
    }
}
