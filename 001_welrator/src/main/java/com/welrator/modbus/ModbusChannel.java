/*
 * A channel that sends Modbus requests with a completion callback, registers pollers for a request
 * with a delay, and drops them all again.
 */
package com.welrator.modbus;

import com.welrator.channel.Channel;

import java.io.IOException;

import net.wimpi.modbus.msg.ModbusRequest;

public interface ModbusChannel extends Channel {
    void send(ModbusRequest request, TransactionComplete callback) throws IOException;

    void registerPoller(ModbusRequest request, TransactionComplete callback, long delay);

    void unregisterPollers();
}
