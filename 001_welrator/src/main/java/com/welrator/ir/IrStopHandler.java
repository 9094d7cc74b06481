/*
 * Declares one callback method, onStopIrRequest, taking no arguments.
 */
package com.welrator.ir;

public interface IrStopHandler {

    void onStopIrRequest();

}
