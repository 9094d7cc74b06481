/*
 * Callbacks that a register invokes after decoding a read and after a confirmed write.
 */
package com.welrator.modbus.def;

public interface RegObserver {

    void onReceived(Reg reg, Object oldValue, Object newValue);
    void onSend(Reg reg, Object value);
}
