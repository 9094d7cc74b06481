/*
 * Callback that gets either an operation's result or its error text.
 */
package com.welrator.modbus.def;

public interface ModbusOpAsyncResult {

    public void onModbusOpDone(Object result);

    public void onModbusOpError(String error);
}
