/*
 * Base for literal nodes exposing their fixed value through getConst.
 */
package com.welrator.calc;

public abstract class ExprConst extends Expr {
    public abstract Object getConst();
}
