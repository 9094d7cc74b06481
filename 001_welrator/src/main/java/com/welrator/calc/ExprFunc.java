/*
 * Base for nodes applied to a target expression; setApplyTo also copies the target's source
 * position.
 */
package com.welrator.calc;

public abstract class ExprFunc extends Expr {

    protected Expr applyTo;

    void setApplyTo(Expr applyTo) {
		this.applyTo = applyTo;
		this.setSourcePos(applyTo);
    }

    

}
