/*
 * Provides a binary "convert" operator that turns its first operand into one target type by
 * delegating to a NativeTypeConverter make method. There is one anonymous OperatorBinary per
 * target: Boolean, Byte, Short, Character, Integer, Long, Float, Double and Number. They are held
 * as shared static instances and handed to an OperatorFactory by registerTo. None of them keeps
 * state or reads the CompEnv, so the converted value depends only on the first operand. Any
 * failure comes from the converter call itself; these wrappers add no checks.
 */
package com.welrator.calc.op;

import com.welrator.calc.CalcException;
import com.welrator.calc.CompEnv;
import com.welrator.eibbus.data.conv.NativeTypeConverter;

public class OpsConvert {
    //===========================
    // convert operators; the second operand only selects the target type

    static final OperatorBinary op2Boolean =
        new OperatorBinary()
        {
            public Object evaluate(CompEnv env,
                                   Object o1,
                                   Object o2)
                throws CalcException
            {
                // Both env and o2 go unused; o2 only mattered when the factory chose this instance
                // for its class.
                return NativeTypeConverter.makeBoolean(o1);
            }
        };

    static final OperatorBinary op2Byte =
        new OperatorBinary()
            {
                public Object evaluate(CompEnv env,
                                       Object o1,
                                       Object o2)
                    throws CalcException
                {
                    // This variant and the ones below follow the same pattern and differ only in
                    // which NativeTypeConverter method they call.
                    return NativeTypeConverter.makeByte(o1);
                }
            };

    static final OperatorBinary op2Short =
        new OperatorBinary()
            {
                public Object evaluate(CompEnv env,
                                       Object o1,
                                       Object o2)
                    throws CalcException
                {
                    return NativeTypeConverter.makeShort(o1);
                }
            };

    static final OperatorBinary op2Char =
        new OperatorBinary()
            {
                public Object evaluate(CompEnv env,
                                       Object o1,
                                       Object o2)
                    throws CalcException
                {
                    // Character is the one target that is not a Number; it is produced by
                    // makeCharacter.
                    return NativeTypeConverter.makeCharacter(o1);
                }
            };

    static final OperatorBinary op2Int =
        new OperatorBinary()
            {
                public Object evaluate(CompEnv env,
                                       Object o1,
                                       Object o2)
                    throws CalcException
                {
                    return NativeTypeConverter.makeInteger(o1);
                }
            };

    static final OperatorBinary op2Long =
        new OperatorBinary()
            {
                public Object evaluate(CompEnv env,
                                       Object o1,
                                       Object o2)
                    throws CalcException
                {
                    return NativeTypeConverter.makeLong(o1);
                }
            };

    static final OperatorBinary op2Float =
        new OperatorBinary()
            {
                public Object evaluate(CompEnv env,
                                       Object o1,
                                       Object o2)
                    throws CalcException
                {
                    return NativeTypeConverter.makeFloat(o1);
                }
            };

    static final OperatorBinary op2Double =
        new OperatorBinary()
            {
                public Object evaluate(CompEnv env,
                                       Object o1,
                                       Object o2)
                    throws CalcException
                {
                    return NativeTypeConverter.makeDouble(o1);
                }
            };

    static final OperatorBinary op2Number =
		new OperatorBinary()
		    {
		        public Object evaluate(CompEnv env,
		                               Object o1,
		                               Object o2)
		            throws CalcException
		        {
		            // The target is registered as Number.class, so the concrete Number subclass
		            // returned is whatever makeNumber produces for the input.
		            return NativeTypeConverter.makeNumber(o1);
		        }
		    };

    public static void registerTo(OperatorFactory f) {
        // Every entry expects a String first operand and names the target class second. A target
        // class not listed here has no "convert" entry, and a non-String first operand matches
        // none of these registrations.
        f.register("convert", op2Boolean,String.class,Boolean.class);
        f.register("convert", op2Byte,String.class,Byte.class);
        f.register("convert", op2Short,String.class,Short.class);
        f.register("convert", op2Char,String.class,Character.class);
        f.register("convert", op2Int,String.class,Integer.class);
        f.register("convert", op2Long,String.class,Long.class);
        f.register("convert", op2Float,String.class,Float.class);
        f.register("convert", op2Double,String.class,Double.class);
        f.register("convert", op2Number,String.class,Number.class);
    }

}
