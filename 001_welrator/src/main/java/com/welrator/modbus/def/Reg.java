/*
 * Declares a Modbus register node: its address span and access mode, decoding of read responses,
 * observer registration, polling, and asynchronous writes of a new value.
 */
package com.welrator.modbus.def;

import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public interface Reg extends Node {

    enum Mode {
        ReadOnly,
        WriteOnly,
        ReadWrite
    }

    int getAddr();
    int getSize();
    Mode getMode();

    void processReadResponse(ModbusRequest req, ModbusResponse resp);

    void registerObserver(RegObserver observer);
    void unregisterObserver(RegObserver observer);

    void pool(ModbusOpAsyncResult async);

    Object getValue();
    void sendValue(Object value, SendResult async);
}
