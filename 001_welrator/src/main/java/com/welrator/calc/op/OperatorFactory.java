/*
 * Stores operator implementations in nested hash maps keyed first by operator name, then by
 * operand class or classes, and looks them up by exact match. Binary and unary operators live in
 * separate tables, so one name such as "-" can hold both kinds. find returns null when any level
 * of the lookup has no entry, and register returns false when it replaced an existing entry for
 * the same key. Lookup compares Class keys only, so an operator registered for Number is not found
 * for Integer.
 */
package com.welrator.calc.op;

import java.util.HashMap;

public class OperatorFactory implements OperatorFactoryIface {

    private class OperatorsBinary {
        /**
         * Two levels: first operand class, then second operand class; register(op, Integer.class,
         * Double.class) stores op under Integer and then Double.
         */
        HashMap<Class, HashMap<Class, OperatorBinary>> operators = new HashMap<Class, HashMap<Class, OperatorBinary>>();

        OperatorsBinary() {
        }

        public boolean register( final OperatorBinary operator, final Class operand1Type, final Class operand2Type ) {
            HashMap<Class, OperatorBinary> ops = operators.get( operand1Type );
            if( ops == null ) {
                ops = new HashMap<Class, OperatorBinary>();

                operators.put( operand1Type, ops );
            }

            // HashMap.put returns the previous mapping, so true means the key was new and false
            // means an earlier operator was replaced.
            return ops.put( operand2Type, operator ) == null;
        }

        public OperatorBinary find( final Class operand1Type, final Class operand2Type ) {
            final HashMap<Class, OperatorBinary> ops = operators.get( operand1Type );
            if( ops != null ) {
                return ops.get( operand2Type );
            }

            return null;
        }
    }

    private class OperatorsUnary {
        HashMap<Class, OperatorUnary> operators = new HashMap<Class, OperatorUnary>();

        OperatorsUnary() {
        }

        public boolean register( final OperatorUnary operator, final Class operandType ) {
            return operators.put( operandType, operator ) == null;
        }

        public OperatorUnary find( final Class operandType ) {
            return operators.get( operandType );
        }
    }

    /**
     * Operator name to its binary table; the table for a name is created on its first register
     * call.
     */
    private HashMap<String, OperatorsBinary> operatorsBinary = new HashMap<String, OperatorsBinary>();

    private HashMap<String, OperatorsUnary> operatorsUnary = new HashMap<String, OperatorsUnary>();

    public boolean register( final String name, final OperatorBinary operator, final Class operand1Type, final Class operand2Type ) {
        OperatorsBinary ops = operatorsBinary.get( name );
        if( ops == null ) {
            ops = new OperatorsBinary();
            operatorsBinary.put( name, ops );
        }

        return ops.register( operator, operand1Type, operand2Type );
    }

    public boolean register( final String name, final OperatorUnary operator, final Class operandType ) {
        OperatorsUnary ops = operatorsUnary.get( name );
        if( ops == null ) {
            ops = new OperatorsUnary();
            operatorsUnary.put( name, ops );
        }

        return ops.register( operator, operandType );
    }

    /**
     * Example: find("+", Integer.class, Integer.class) returns null unless exactly that class pair
     * was registered under "+".
     */
    public OperatorBinary find( final String name, final Class operand1Type, final Class operand2Type ) {
        final OperatorsBinary ops = operatorsBinary.get( name );
        if( ops != null ) {
            return ops.find( operand1Type, operand2Type );
        }

        return null;
    }

    public OperatorUnary find( final String name, final Class operandType ) {
        final OperatorsUnary ops = operatorsUnary.get( name );
        if( ops != null ) {
            return ops.find( operandType );
        }

        return null;
    }

}
