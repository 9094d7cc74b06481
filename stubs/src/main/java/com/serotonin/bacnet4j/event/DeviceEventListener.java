/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.event;

import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.RemoteObject;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.service.confirmed.ReinitializeDeviceRequest.ReinitializedStateOfDevice;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Choice;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.TimeStamp;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.EventType;
import com.serotonin.bacnet4j.type.enumerated.MessagePriority;
import com.serotonin.bacnet4j.type.enumerated.NotifyType;
import com.serotonin.bacnet4j.type.notificationParameters.NotificationParameters;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

/** Receives what arrives at a local device. */
public interface DeviceEventListener {
	void listenerException(Throwable e);

	void iAmReceived(RemoteDevice d);

	/** Asked before a property write from the network is applied; false refuses it. */
	boolean allowPropertyWrite(BACnetObject obj, PropertyValue pv);

	/** Told after a property write from the network was applied. */
	void propertyWritten(BACnetObject obj, PropertyValue pv);

	void iHaveReceived(RemoteDevice d, RemoteObject o);

	void covNotificationReceived(UnsignedInteger subscriberProcessIdentifier, RemoteDevice initiatingDevice,
			ObjectIdentifier monitoredObjectIdentifier, UnsignedInteger timeRemaining, SequenceOf<PropertyValue> listOfValues);

	void eventNotificationReceived(UnsignedInteger processIdentifier, RemoteDevice initiatingDevice,
			ObjectIdentifier eventObjectIdentifier, TimeStamp timeStamp, UnsignedInteger notificationClass,
			UnsignedInteger priority, EventType eventType, CharacterString messageText, NotifyType notifyType,
			com.serotonin.bacnet4j.type.primitive.Boolean ackRequired, EventState fromState, EventState toState,
			NotificationParameters eventValues);

	void textMessageReceived(RemoteDevice textMessageSourceDevice, Choice messageClass, MessagePriority messagePriority,
			CharacterString message);

	void privateTransferReceived(UnsignedInteger vendorId, UnsignedInteger serviceNumber, Encodable serviceParameters);

	void reinitializeDevice(ReinitializedStateOfDevice reinitializedStateOfDevice);

	void synchronizeTime(DateTime dateTime, boolean utc);
}
