/*
 * Implements instanceof as a binary operator whose right operand is a Class object, delegating the
 * test to Class.isInstance on the left operand.
 */
package com.welrator.calc.op;

import com.welrator.calc.CompEnv;

public class OpsInstanceOf {

            public static class OpInstanceOf implements OperatorBinary {

            @Override
            public Object evaluate(CompEnv env, Object operand0, Object operand1) {
                
                Class<?> res0 = (Class<?>) operand1;

                // isInstance returns false for a null operand0, so a null left side yields
                // Boolean.FALSE; a primitive Class such as int.class matches no value.
                if (res0.isInstance(operand0)) return Boolean.TRUE;
                else return Boolean.FALSE;
            }

        }

            static final OpInstanceOf opInstanceOf = new OpInstanceOf();
            public static void registerTo(OperatorFactory factory) {
                
        // The one handler is registered for a null left class, each boxed primitive class, String
        // and Object, always with Class on the right.
        factory.register("instanceof", opInstanceOf, null, Class.class);
        factory.register("instanceof", opInstanceOf, Boolean.class, Class.class);
        factory.register("instanceof", opInstanceOf, Byte.class, Class.class);
        factory.register("instanceof", opInstanceOf, Short.class, Class.class);
        factory.register("instanceof", opInstanceOf, Character.class, Class.class);
        factory.register("instanceof", opInstanceOf, Integer.class, Class.class);
        factory.register("instanceof", opInstanceOf, Long.class, Class.class);
        factory.register("instanceof", opInstanceOf, Float.class, Class.class);
        factory.register("instanceof", opInstanceOf, Double.class, Class.class);
        factory.register("instanceof", opInstanceOf, String.class, Class.class);
        factory.register("instanceof", opInstanceOf, Object.class, Class.class);
        
    }
}
