/*
 * Builds the shared operator table: the private constructor has each Ops class register its
 * operators into this factory, and getInstance hands that table out through the lookup-only
 * interface.
 */
package com.welrator.calc.op;

public class BaseOperatorFactory extends OperatorFactory {

    /**
     * Created during class initialization, so every registration in the constructor has finished
     * before getInstance can return it.
     */
    static final OperatorFactory instance = new BaseOperatorFactory();

    private BaseOperatorFactory() {
        OpsNot.registerTo( this );
        OpsMinus.registerTo( this );
        OpsComplement.registerTo( this );

        OpsEqual.registerTo( this );
        OpsGreater.registerTo( this );
        OpsGreaterOrEqual.registerTo( this );
        OpsLess.registerTo( this );
        OpsLessOrEqual.registerTo( this );
        OpsAnd.registerTo( this );
        OpsOr.registerTo( this );

        OpsBitAnd.registerTo( this );
        OpsBitOr.registerTo( this );
        OpsBitXOr.registerTo( this );
        OpsShiftLeft.registerTo( this );
        OpsShiftRight.registerTo( this );
        OpsShiftRightUnsigned.registerTo( this );

        OpsAdd.registerTo( this );
        OpsMul.registerTo( this );
        OpsDiv.registerTo( this );
        OpsMod.registerTo( this );

        OpsInc.registerTo( this );
        OpsDec.registerTo( this );

        // Registration order matters: if two Ops classes register the same name and operand types,
        // the later one replaces the earlier entry in the table.
        OpsEibCast.registerTo( this );

        OpsCast.registerTo( this );
        OpsConvert.registerTo( this );

        OpsInstanceOf.registerTo( this );
    }

    public static OperatorFactoryIface getInstance() {
        return instance;
    }

}
