/*
 * Callback for a finished Modbus request, with one method each for a normal response, a Modbus
 * exception response and a thrown Java exception.
 */
package com.welrator.modbus;

import net.wimpi.modbus.msg.ExceptionResponse;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public interface TransactionComplete {
    void onTransactionDone(ModbusRequest req, ModbusResponse resp);

    void onTransactionError(ModbusRequest req, ExceptionResponse resp);

    void onTransactionException(ModbusRequest req, Exception ex);
}
