/*
 * Listener for values a ModbusIO receives or sends, called after processing.
 */
package com.welrator.modbus.def;

public interface ModbusIOObserver {

    public void onReceived(ModbusIO io, Object oldValue, Object newValue);

    public void onSend(ModbusIO io, Object value);
}
