/*
 * Operation gated by dependencies that reports its outcome through a ModbusOpAsyncResult.
 */
package com.welrator.modbus.def;

public interface ModbusOp extends Node {

    public void execute(Object arg, ModbusOpAsyncResult async);

    public boolean checkDependencies();
}
