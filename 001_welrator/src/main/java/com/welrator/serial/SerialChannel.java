/*
 * Adds reading and replacing of serial line settings to a channel.
 */
package com.welrator.serial;

import com.welrator.channel.Channel;

public interface SerialChannel extends Channel
{
	SerialParams getSerialParams();
	
	void setSerialParams(SerialParams params);
}
