/*
 * Checks and reports writes to the local device's object properties through the hook methods of
 * BACnetObjectExt objects, picked by runtime type with an instanceof test. The write check is a
 * veto: whatever allowPropertyWrite returns is passed back unchanged to the listener caller. Every
 * other DeviceEventListener callback has an empty body, so remote devices, notifications,
 * messages, reinitialization and time sync get no reaction here.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.RemoteObject;
import com.serotonin.bacnet4j.event.DeviceEventListener;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.service.confirmed.ReinitializeDeviceRequest;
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

/**
 * Passes property writes that arrive at the device on to the hooks of BACnetObjectExt objects;
 * other objects accept every write. The other device events are left to other listeners.
 */
public class BACnetObjectExtProcessor implements DeviceEventListener {

	@Override
	public boolean allowPropertyWrite(BACnetObject obj, PropertyValue pv) {
		// A subclass of BACnetObjectExt also matches, so its own override of the hook decides the
		// result.
		if (obj instanceof BACnetObjectExt)
			return ((BACnetObjectExt)obj).allowPropertyWrite(pv);
		// Objects without the hook get true, so this listener never refuses their writes.
		return true;
	}

	@Override
	public void propertyWritten(BACnetObject obj, PropertyValue pv) {
		// Runs after the write has been made; objects without the hook are passed over silently.
		if (obj instanceof BACnetObjectExt)
			((BACnetObjectExt)obj).propertyWritten(pv);
	}

	/**
	 * Left empty, so exceptions reported to listeners are neither logged nor rethrown by this one.
	 */
	@Override
	public void listenerException(Throwable e) {
	}

	/**
	 * This callback and all the ones below it do nothing; this listener only takes part in
	 * property writes.
	 */
	@Override
	public void iAmReceived(RemoteDevice d) {
	}

	@Override
	public void iHaveReceived(RemoteDevice d, RemoteObject o) {
	}

	@Override
	public void covNotificationReceived(UnsignedInteger subscriberProcessIdentifier, RemoteDevice initiatingDevice,
			ObjectIdentifier monitoredObjectIdentifier, UnsignedInteger timeRemaining, SequenceOf<PropertyValue> listOfValues) {
	}

	@Override
	public void eventNotificationReceived(UnsignedInteger processIdentifier, RemoteDevice initiatingDevice,
			ObjectIdentifier eventObjectIdentifier, TimeStamp timeStamp, UnsignedInteger notificationClass,
			UnsignedInteger priority, EventType eventType, CharacterString messageText,
			NotifyType notifyType, com.serotonin.bacnet4j.type.primitive.Boolean ackRequired,
			EventState fromState, EventState toState, NotificationParameters eventValues) {
	}

	@Override
	public void textMessageReceived(RemoteDevice textMessageSourceDevice, Choice messageClass,
			MessagePriority messagePriority, CharacterString message) {
	}

	@Override
	public void privateTransferReceived(UnsignedInteger vendorId, UnsignedInteger serviceNumber, Encodable serviceParameters) {
	}

	@Override
	public void reinitializeDevice(ReinitializeDeviceRequest.ReinitializedStateOfDevice reinitializedStateOfDevice) {
	}

	@Override
	public void synchronizeTime(DateTime dateTime, boolean utc) {
	}
}
