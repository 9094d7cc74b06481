/*
 * Implements the unsigned right shift operator `>>>` for the calculator. `registerTo` binds it in
 * an `OperatorFactory` to one of three stateless shared `OperatorBinary` instances, chosen by the
 * classes of the two operands. A pair of `ExprConstInt` operands is folded into a new
 * `ExprConstInt`. `Byte`, `Short` and `Integer` left operands are shifted as 32-bit ints. `Long`
 * left operands are shifted as 64-bit longs.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;
import com.welrator.calc.ExprConstInt;

public class OpsShiftRightUnsigned {

    //>>>

    public static class OpShiftRightUnsignedExprConstIntExprConstInt implements OperatorBinary {
        /**
         * The boxed type of the left constant picks the width. A `Long` shifts as 64 bits, and
         * anything else is narrowed to int. The count is always cut to an int, and Java masks it
         * to its low 5 or 6 bits. For example, `Integer` -1 >>> 28 gives 15, and `Long` -1 >>> 60
         * also gives 15.
         */
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            ExprConstInt op1 = (ExprConstInt) operand1;
            ExprConstInt op2 = (ExprConstInt) operand2;

            Number res1 = (Number) op1.getConst();
            Number res2 = (Number) op2.getConst();

            ExprConstInt res;

            if (res1 instanceof Long) {
                res = new ExprConstInt(res1.longValue() >>> res2.intValue());
            }
            else {
                res = new ExprConstInt(res1.intValue() >>> res2.intValue());
            }

            // The folded constant takes the left operand's source position.
            res.setSourcePos(op1);

            return res;
        }
    }

    final static OpShiftRightUnsignedExprConstIntExprConstInt opShiftRightUnsignedExprConstIntExprConstInt = new OpShiftRightUnsignedExprConstIntExprConstInt();

    public static class OpShiftRightUnsignedInt implements OperatorBinary {
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            // The count is read as a long and cut to an int, so only its low 5 bits matter. For
            // example, 8 >>> 33 shifts by 1 and gives 4.
            Integer res1 = env.castToInteger(operand1);
            Long res2 = env.castToLong(operand2);

            // The result is an `Integer` even for `Byte` or `Short` left operands, since Java
            // promotes them to int before shifting.
            return new Integer(res1.intValue() >>> res2.intValue());
        }
    }

    final static OpShiftRightUnsignedInt opShiftRightUnsignedInt = new OpShiftRightUnsignedInt();

    public static class OpShiftRightUnsignedLong implements OperatorBinary {
        public Object evaluate(CompEnv env, Object operand1, Object operand2) {
            Long res1 = env.castToLong(operand1);
            Long res2 = env.castToLong(operand2);

            // A long shift masks the count to its low 6 bits, so a count of 64 leaves the value
            // unchanged.
            return new Long(res1.longValue() >>> res2.intValue());
        }
    }

    final static OpShiftRightUnsignedLong opShiftRightUnsignedLong = new OpShiftRightUnsignedLong();

    public static void registerTo(OperatorFactory factory) {
        // This entry folds the shift when both operands are integer constants.
        factory.register(">>>", opShiftRightUnsignedExprConstIntExprConstInt, ExprConstInt.class, ExprConstInt.class);

        // `Boolean` and `Character` counts are also accepted. Every right operand is passed
        // through `env.castToLong`.
        factory.register(">>>", opShiftRightUnsignedInt, Byte.class, Boolean.class);
        factory.register(">>>", opShiftRightUnsignedInt, Byte.class, Byte.class);
        factory.register(">>>", opShiftRightUnsignedInt, Byte.class, Short.class);
        factory.register(">>>", opShiftRightUnsignedInt, Byte.class, Integer.class);
        factory.register(">>>", opShiftRightUnsignedInt, Byte.class, Character.class);
        factory.register(">>>", opShiftRightUnsignedInt, Byte.class, Long.class);

        factory.register(">>>", opShiftRightUnsignedInt, Short.class, Boolean.class);
        factory.register(">>>", opShiftRightUnsignedInt, Short.class, Byte.class);
        factory.register(">>>", opShiftRightUnsignedInt, Short.class, Short.class);
        factory.register(">>>", opShiftRightUnsignedInt, Short.class, Integer.class);
        factory.register(">>>", opShiftRightUnsignedInt, Short.class, Character.class);
        factory.register(">>>", opShiftRightUnsignedInt, Short.class, Long.class);

        factory.register(">>>", opShiftRightUnsignedInt, Integer.class, Boolean.class);
        factory.register(">>>", opShiftRightUnsignedInt, Integer.class, Byte.class);
        factory.register(">>>", opShiftRightUnsignedInt, Integer.class, Short.class);
        factory.register(">>>", opShiftRightUnsignedInt, Integer.class, Integer.class);
        factory.register(">>>", opShiftRightUnsignedInt, Integer.class, Character.class);
        factory.register(">>>", opShiftRightUnsignedInt, Integer.class, Long.class);

        // `Long` left operands get the 64-bit variant. Their counts can be of the same six
        // right-hand classes as for the int variant.
        factory.register(">>>", opShiftRightUnsignedLong, Long.class, Boolean.class);
        factory.register(">>>", opShiftRightUnsignedLong, Long.class, Byte.class);
        factory.register(">>>", opShiftRightUnsignedLong, Long.class, Short.class);
        factory.register(">>>", opShiftRightUnsignedLong, Long.class, Integer.class);
        factory.register(">>>", opShiftRightUnsignedLong, Long.class, Long.class);
        factory.register(">>>", opShiftRightUnsignedLong, Long.class, Character.class);
    }
}
