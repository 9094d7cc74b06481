/*
 * Shares one paho MqttAsyncClient among many lightweight channels handed out by getChannel. Each
 * channel forwards publish, subscribe and unsubscribe to the service, which puts the device prefix
 * in front of every topic sent to the broker and strips it from every delivered topic.
 * Subscriptions are kept in a list so they can be matched and removed, and client connect and loss
 * callbacks are passed on to each channel's connection handler. Project control events register
 * idle polling and tear the client down on stop. onIdle retries connecting while channels exist
 * and an existing client is disconnected.
 */
package com.welrator.eib;

import com.welrator.channel.Channel;
import com.welrator.mqtt.MqttChannel;
import com.welrator.mqtt.MqttChannelFactory;
import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class ExtServiceMqtt extends ExtService implements MqttChannelFactory, MqttCallbackExtended
{
	private static Logger log = Logger.getLogger(ExtServiceMqtt.class);
	
	/**
	 * Volatile because publish, subscribe and isConnected read it without the lock; each reads it
	 * once into a local, so a stop that nulls it cannot cause a NullPointerException mid-call.
	 */
	private transient volatile MqttAsyncClient mqtt;
	/**
	 * Null whenever the device prefix is null or empty, and prefixLen is then 0, so stripping in
	 * Subscription.messageArrived becomes a no-op.
	 */
	private transient   String   prefix;
	private transient   int      prefixLen;
	
	public ExtServiceMqtt(String name, String descr)
	{
		super("MQTT", name, descr);
		prefixLen = 0;
		postInit();
	}
	
	/**
	 * Starts at -1 so that a first event with hint 0 is still accepted.
	 */
	private transient long prevEventHint = -1; 
	
	@Override
	public void onCtrl(long hint, int event, Object data)
	{
		synchronized(this) {
			// Events whose hint is not larger than the last one seen are dropped, so a repeated or
			// stale event is handled only once.
			if(hint <= prevEventHint) return;
			prevEventHint = hint;	
		}
		
		switch(event) {
		case 1: // project set
			Project prj = (Project)data;
			// Registering makes the project call onIdle, which drives reconnect retries.
			prj.registerIdle(this);
			break;
			
		case 2: // project stopped
			synchronized(this) {
				MqttAsyncClient m = mqtt;
				if(m != null) {
					// Cleared before disconnecting, while the lock is held, so publish and
					// subscribe callers see no client rather than a closing one.
					mqtt = null;
					// paho's 30 s quiesce only while connected: a client that never reached its
					// broker has nothing to finish, yet waited it out and held up the stop.
					try{ m.disconnectForcibly(m.isConnected() ? 30000 : 0, 10000); } catch(MqttException ex) {}
					try{ m.close(); } catch(MqttException ex) {}
				}
			}
			// Reset so that a later connect builds a fresh client instead of returning early.
			connecting = false;
			break;
		}
	}
	
	/**
	 * Counts idle ticks seen while disconnected; connect resets it to 0.
	 */
	private transient int     retryReconnect = 0;
	/**
	 * Guards against overlapping connect attempts; the paho callbacks clear it.
	 */
	private transient volatile boolean connecting = false;
	
	@Override
	public boolean onIdle()
	{
		synchronized(this) {
			// No client is ever created from here; the first client comes from a channel's
			// connect.
			if(mqtt == null) return true;
			if(mqtt.isConnected()) return true;
			if(channels == null || channels.isEmpty()) return true;
			
			retryReconnect++;
			// For example, the 17th disconnected tick makes the counter reach 17 and triggers
			// connect, which resets the counter, so retries run every 17 ticks.
			if(retryReconnect >= 17) connect();
			return true;
		}
	}
	
	/**
	 * Kept so that each new client built by this service instance reuses the same generated id.
	 */
	private transient String genClientId = null;
	
	private synchronized void connect()
	{
		if(connecting) return;
		connecting = true;
		retryReconnect = 0;
		String  uri;
		
		// An existing client is reconnected rather than rebuilt, so the prefix below is only
		// re-read when a new client is built.
		if(mqtt != null) {
			if(mqtt.isConnected()) { 
				connecting = false;
				return; 
			}
			try { 
				log.info("ReConnecting to MQTT broker "+mqtt.getServerURI()+" ..."); 
				mqtt.reconnect();
			}
			catch(MqttException e) {
				log.error("Unable to reconnect to MQTT broker: "+e.getMessage());
				return;
			}
			finally {
				// Runs on both the success and the failure paths, so the flag never stays set
				// after a reconnect attempt.
				connecting = false;
			}
			return;
		}
		
		ExtDeviceMqtt dev = (ExtDeviceMqtt)getExtDevice();
		String clientId = dev.getClientId();
		if(clientId == null || clientId.isEmpty()) {
			if(genClientId == null) genClientId = MqttAsyncClient.generateClientId();
			clientId = genClientId;
		}
		
		try { 
			uri = dev.getUseSsl() ? "ssl://" : "tcp://" ;
			uri += dev.getAddressAsText();
			if(dev.getPort() > 0) 
				uri += ":"+dev.getPort();
			
			mqtt = new MqttAsyncClient(uri, clientId, null);
			// Routes connectComplete, connectionLost, messageArrived and deliveryComplete to this
			// instance.
			mqtt.setCallback(this);
			MqttConnectOptions options = new MqttConnectOptions();
			// Paho's own reconnects also end in connectComplete, so channels get onConnect again;
			// connectionLost has by then emptied the local subscription list, so subscriptions
			// must be re-added after a reconnect.
			options.setAutomaticReconnect(true);
			options.setCleanSession(true);
		
		    // A password is only sent when a login is set.
		    if(dev.getLogin() != null && !dev.getLogin().isEmpty()) {
		    	options.setUserName(dev.getLogin());
		    	
		    	if(dev.getPassword() != null && !dev.getPassword().isEmpty())
		    		options.setPassword(dev.getPassword().toCharArray());
		    }
			
			// connect is asynchronous, so connecting stays true until connectComplete,
			// connectionLost or the connect failure callback fires.
			mqtt.connect(options, null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {}
				
				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					connecting = false;
				}
			});
		    log.debug("Connecting to MQTT broker "+ mqtt.getServerURI() +" ...");
		}
		catch(MqttException e) {
			log.error("Unable to connect to MQTT broker: "+e.getMessage());
			connecting = false;
		}
		
		// Runs even after a failed connect, so the prefix always follows the device settings when
		// a new client is built.
		prefix = dev.getPrefix();
		if(prefix != null) {
			if(prefix.isEmpty()) { prefix = null; prefixLen = 0; }
			else prefixLen = prefix.length();
		}
		else { prefixLen = 0; }
	}
	
	public boolean isConnected()
	{
		MqttAsyncClient m = mqtt;
		if(m != null) return m.isConnected();
		return false;
	}

	/**
	 * Called for the first connect and for each of paho's automatic reconnects.
	 */
	@Override
	public void connectComplete(boolean reconnect, String serverURI)
	{
		connecting = false;
		log.info("Connected to MQTT broker "+serverURI);
		MqttChannel[] cha;
		
		synchronized(this) {
			if(channels == null) return;
			// The list is copied while the lock is held, and the handlers run outside it, so a
			// handler that releases or gets a channel cannot change the list during the loop.
			cha = channels.toArray(new MqttChannel[channels.size()]);
		}
		
		for(int i=0; i<cha.length; i++) {
			try{
				// The cast holds because getChannel only ever adds MqttChannelImpl instances.
				MqttChannel.ConnectionHandler h = ((MqttChannelImpl)cha[i]).connectionHandler;
				if(h != null) h.onConnect();
			}
			catch(Throwable t) {
				log.fatal("BUG in application level: "+t.getMessage(), t);
			}
		}
	}

	@Override
	public void connectionLost(Throwable cause)
	{
		connecting = false;
		if(cause != null) log.warn("Connection lost to MQTT broker: "+cause.getMessage());
		else log.info("Connection lost to MQTT broker.");
		
		MqttChannel[] cha;
		synchronized(this) {
			if(channels == null) return;
			cha = channels.toArray(new MqttChannel[channels.size()]);
		}
		
		for(int i=0; i<cha.length; i++) {
			try{
				MqttChannel.ConnectionHandler h = ((MqttChannelImpl)cha[i]).connectionHandler;
				if(h != null) h.onDisconnect();
			}
			catch(Throwable t) {
				log.fatal("BUG in application level: "+t.getMessage(), t);
			}
		}
		
		// Passing all nulls matches every entry, so every subscription is dropped and flagged; the
		// client is disconnected, so nothing is sent to the broker.
		unsubscribe(null, null, null);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception
	{
		if(log.isDebugEnabled()) log.debug("Message arrived "+topic+"="+message);
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token)
	{
		log.debug("Delivery complete.");
	}
	
	/**
	 * Created lazily by subscribe; null means nothing was ever subscribed.
	 */
	private transient LinkedList<Subscription> subscriptions = null;
	
	/**
	 * Listener handed to paho for one subscribe call; it maps the delivered topic back to its
	 * unprefixed form before calling the channel's handler.
	 */
	private class Subscription implements IMqttMessageListener
	{
		MqttChannel               channel;
		String                    topic;
		boolean                   unsubscribed;
		MqttChannel.SubscriptionHandler handler;
		
		Subscription(MqttChannel channel, String topic, MqttChannel.SubscriptionHandler handler)
		{
			this.channel = channel;
			this.topic = topic;
			this.handler = handler;
			unsubscribed = false;
		}
		
		@Override
		public void messageArrived(String topic, MqttMessage message) throws Exception
		{
			// Messages that arrive after unsubscribe flagged this entry are dropped.
			if(unsubscribed) return;
			try {
				// For example, with prefix "home/" (length 5), "home/lamp" becomes "lamp".
				topic = topic.substring(prefixLen);
				handler.onReceive(topic, message.getPayload());
			}
			catch(Throwable t) {
				log.error("messageArrived: BUG in application layer: "+t.getMessage(), t);
			}
		}
	}

	/**
	 * An entry is matched on the same channel and handler instance and an equal topic, so a
	 * repeated call reuses the entry but still sends the subscribe to the broker. While the client
	 * is disconnected the entry is only recorded and is not sent later.
	 */
	private void subscribe(MqttChannel channel, String topic, MqttChannel.SubscriptionHandler handler)
	{
		Subscription sub = null;
		synchronized(this) {
			if(subscriptions != null) {
				for(Subscription s : subscriptions) {
					if(s.channel == channel && s.handler == handler && s.topic.equals(topic)) {
						sub = s; // already exists, sent to the broker again below
						break;
					}
				}				
			}
			else {
				subscriptions = new LinkedList<Subscription>();
			}
			
			if(sub == null) {
				sub = new Subscription(channel, topic, handler);
				subscriptions.add(sub);
			}
		}
		
		MqttAsyncClient m = mqtt;
		if(m != null) {
			if(m.isConnected()) {
				// Only the copy sent to the broker is prefixed; the stored topic stays unprefixed,
				// so unsubscribe and matching compare plain topics.
				if(prefix != null) topic = prefix+topic;
				try {
					// Subscribes with QoS 1.
					m.subscribe(topic, 1, sub);
				}
				catch(MqttException e) {
					log.warn("Unable to subscribe to MQTT broker: "+e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Each null argument acts as a wildcard; for example, (channel, null, null) removes every
	 * entry of that channel, and all nulls remove everything.
	 */
	private void unsubscribe(MqttChannel channel, String topic, MqttChannel.SubscriptionHandler handler)
	{
		LinkedList<Subscription> unsubs = new LinkedList<Subscription>();
		synchronized(this) {
			if(subscriptions == null) return;
			
			Iterator<Subscription> iter = subscriptions.iterator();
			while(iter.hasNext()) {
				Subscription s = iter.next();
				if(channel != null && channel != s.channel) continue;
				if(handler != null && handler != s.handler) continue;
				if(topic != null && !topic.equals(s.topic)) continue;
				
				iter.remove();
				// Set before the broker call so that no more messages reach the handler even if
				// the unsubscribe fails.
				s.unsubscribed = true;
				unsubs.add(s);
			}
		}
		
		if(unsubs.isEmpty()) return;
		MqttAsyncClient m = mqtt;
		if(m != null) {
			if(m.isConnected()) {
				for(Subscription s : unsubs) {
					// The prefix is put back in front because the broker knows the prefixed
					// filter.
					topic = prefix != null ? prefix+s.topic : s.topic;
					
					try {
						m.unsubscribe(topic);
					}
					catch(MqttException e) {
						log.warn("Unable to unsubscribe from MQTT broker: "+e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Returns true only when a client exists, is connected and accepts the message without
	 * throwing; this means paho took the message, not that it was delivered.
	 */
	private boolean publish(String topic, byte[] message, boolean retain, int quos)
	{
		MqttAsyncClient m = mqtt;
		if(m != null) {
			if(m.isConnected()) {
				if(prefix != null) topic = prefix+topic;
				try {
					m.publish(topic, message, quos, retain);
				}
				catch(MqttException e) {
					log.warn("Unable to publish to MQTT broker: "+e.getMessage());
					return false;
				}
			}
			else return false;
		}
		else return false;
		
		return true;
	}
	
	/**
	 * A message-only channel with no streams; closing it drops its subscriptions, and the shared
	 * client stays up.
	 */
	protected class MqttChannelImpl implements MqttChannel
	{
		volatile ConnectionHandler connectionHandler = null;
		volatile boolean           isClosed = false;
		
		@Override
		public boolean isInput() { return false; }
		
		@Override
		public boolean isOutput() { return false; }
		
		@Override
		public boolean isConnected()
		{
			if(isClosed) return false;
			return ExtServiceMqtt.this.isConnected();
		}
		
		/**
		 * If the shared client is down, this starts connecting and returns, and onConnect follows
		 * later from connectComplete. If the client is up but this channel was closed, it reopens
		 * and calls onConnect directly, because connectComplete will not fire again.
		 */
		@Override
		public void connect() throws IOException,InterruptedException
		{
			if(isConnected()) return;
			isClosed = false;
			if(!ExtServiceMqtt.this.isConnected()) {
				ExtServiceMqtt.this.connect();
				return;
			}
			
			ConnectionHandler h = connectionHandler;
			if(h != null) h.onConnect();
		}
		
		@Override
		public void close()
		{
			// Repeated calls return here, so onDisconnect runs once per open period. The channel
			// stays in the service's list until releaseChannel removes it.
			if(isClosed) return;
			isClosed = true;
			ExtServiceMqtt.this.unsubscribe(this, null, null);
			
			ConnectionHandler h = connectionHandler;
			if(h != null) h.onDisconnect();
		}
		
		@Override
		public InputStream getInputStream() throws IOException
		{
			throw new UnsupportedOperationException("Not supported by this channel.");
		}
		
		@Override
		public OutputStream getOutputStream() throws IOException
		{
			throw new UnsupportedOperationException("Not supported by this channel.");
		}
		
		@Override
		public boolean publish(String topic, byte[] message, boolean retain, int quos)
		{
			return ExtServiceMqtt.this.publish(topic, message, retain, quos);
		}
		
		@Override
		public void subscribe(String filter, MqttChannel.SubscriptionHandler handler)
		{
			ExtServiceMqtt.this.subscribe(this, filter, handler);
		}
		
		@Override
		public void unsubscribe(String filter, MqttChannel.SubscriptionHandler handler)
		{
			ExtServiceMqtt.this.unsubscribe(this, filter, handler);
		}
		
		@Override
		public void unsubscribe(MqttChannel.SubscriptionHandler handler)
		{
			ExtServiceMqtt.this.unsubscribe(this, null, handler);
		}
		
		@Override
		public void setConnectionHandler(ConnectionHandler handler)
		{
			connectionHandler = handler;
		}
	}
	
	/**
	 * Created lazily; onIdle and the connection callbacks treat null as no channels.
	 */
	private transient LinkedList<MqttChannelImpl> channels;
	
	/**
	 * Each call builds a new channel, so callers never share one; connecting happens outside the
	 * lock.
	 */
	@Override
	public Channel getChannel(boolean connect) throws IOException,InterruptedException
	{
		MqttChannelImpl channel;
		synchronized(this) {
			if(channels == null) channels = new LinkedList<MqttChannelImpl>();
			channel = new MqttChannelImpl();
			channels.add(channel);
		}
		if( connect ) channel.connect();
		return channel;
	}

	/**
	 * When the last channel leaves, the client is disconnected but kept, so the next connect takes
	 * the reconnect path, and onIdle stops retrying because the list is empty.
	 */
	@Override
	public void releaseChannel(Channel channel)
	{
		channel.close();
		
		synchronized(this) {
			channels.remove(channel);
		}
		
		if(channels.isEmpty()) {
			MqttAsyncClient m = mqtt;
			if(m != null) {
				try{ 
					if(m.isConnected()) m.disconnect(); 
				} 
				catch(MqttException ex) {
					log.info("Exception during closing the MQTT client: "+ex.getMessage());
				}
			}
			connecting = false;
		}
	}
}
