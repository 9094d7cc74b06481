package com.welrator.mqtt;

import com.welrator.channel.Channel;

/**
 * Channel carrying MQTT publish/subscribe and connect/disconnect notifications.
 */
public interface MqttChannel extends Channel {
    interface ConnectionHandler {
        void onConnect();
        void onDisconnect();
    }

    void setConnectionHandler(ConnectionHandler eventHandler);

    /**
     * Publish a message to all subscribers of the topic.
     *
     * @param qos - 0 = fire and forget; 1 = at least once; 2 = exactly once
     */
    boolean publish(String topic, byte[] payload, boolean retained, int qos);

    interface SubscriptionHandler {
        /**
         * Called for every MQTT message received on a subscribed topic.
         */
        void onReceive(String topic, byte[] message);
    }

    /**
     * Subscribes the handler to topics matching the filter.
     */
    void subscribe(String filter, SubscriptionHandler handler);

    /**
     * Removes specified filter and handler pair.
     */
    void unsubscribe(String filter, SubscriptionHandler handler);

    /**
     * Removes specified handler from all filters which use it
     */
    void unsubscribe(SubscriptionHandler handler);
}
