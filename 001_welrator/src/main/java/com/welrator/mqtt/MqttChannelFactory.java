/*
 * Channel factory type for MQTT, adding no members to ChannelFactory.
 */
package com.welrator.mqtt;

import com.welrator.channel.ChannelFactory;

public interface MqttChannelFactory extends ChannelFactory {

}
