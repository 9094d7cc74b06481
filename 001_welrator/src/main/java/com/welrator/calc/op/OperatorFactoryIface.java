/*
 * Lookup-only view of an operator table, finding binary or unary operators by name and operand
 * classes.
 */
package com.welrator.calc.op;

public interface OperatorFactoryIface {

    public OperatorBinary find( final String name, final Class operand1Type, final Class operand2Type );

    public OperatorUnary find( final String name, final Class operandType );
}
