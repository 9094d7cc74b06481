/*
 * A channel factory type for Modbus that adds no methods.
 */
package com.welrator.modbus;

import com.welrator.channel.ChannelFactory;

public interface ModbusChannelFactory extends ChannelFactory {

}
