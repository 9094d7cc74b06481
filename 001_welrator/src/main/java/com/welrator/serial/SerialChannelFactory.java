/*
 * Adds a getter and setter for serial line settings to a channel factory.
 */
package com.welrator.serial;

import com.welrator.channel.ChannelFactory;

public interface SerialChannelFactory extends ChannelFactory
{
	SerialParams getSerialParams();
	
	void setSerialParams(SerialParams params);
}
