/*
 * Standalone program that runs a BACnet/IP local device with two test objects for ten minutes. It
 * sets the device's vendor, object and model names and registers two listeners: an extension event
 * processor and an anonymous one that prints each device event to standard output. It then creates
 * and validates a binary input and an analog value and initializes the device. After the wait it
 * terminates the device and then calls onTerminate on each local object that is a BACnetObjectExt,
 * in that order.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.RemoteDevice;
import com.serotonin.bacnet4j.RemoteObject;
import com.serotonin.bacnet4j.event.DeviceEventListener;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.service.confirmed.ReinitializeDeviceRequest;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.Choice;
import com.serotonin.bacnet4j.type.constructed.DateTime;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.SequenceOf;
import com.serotonin.bacnet4j.type.constructed.TimeStamp;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.EventType;
import com.serotonin.bacnet4j.type.enumerated.MessagePriority;
import com.serotonin.bacnet4j.type.enumerated.NotifyType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.notificationParameters.NotificationParameters;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.UnsignedInteger;

public class TestBacnet 
{
	public static void main(String[] args) throws InterruptedException, Exception {
		// 47808 is the standard BACnet/IP UDP port. The first argument is the broadcast address
		// the network uses.
		var network = new IpNetwork("192.168.122.255", 47808);		
		var transport = new Transport(network);
		// 12345 is passed as this device's instance number.
		var device = new LocalDevice(12345, transport);
		
		// The configuration properties, listeners and objects are all set up before
		// device.initialize is called below.
		device.getConfiguration().setProperty(PropertyIdentifier.vendorName, new CharacterString("Example Vendor Ltd."));
		device.getConfiguration().setProperty(PropertyIdentifier.objectName, new CharacterString("BACnet - HA gateway"));
		device.getConfiguration().setProperty(PropertyIdentifier.modelName, new CharacterString("Example Vendor Home Automation Controller"));		
		
		device.getEventHandler().addListener(new BACnetObjectExtProcessor());
		device.getEventHandler().addListener(new DeviceEventListener() {
			@Override
			public void listenerException(Throwable e) { System.out.println("listenerException: " + e.getMessage()); }

			@Override
			public void iAmReceived(RemoteDevice d) { System.out.println("iAmReceived: " + d); }

			@Override
			public boolean allowPropertyWrite(BACnetObject obj, PropertyValue pv) {
				System.out.println("allowPropertyWrite: " + obj.getObjectName() + "." + pv.getPropertyIdentifier() + "=" + pv.getValue());
				
				return true;
			}

			@Override
			public void propertyWritten(BACnetObject obj, PropertyValue pv) {
				System.out.println("propertyWritten: " + obj.getObjectName() + "." + pv.getPropertyIdentifier() + "=" + pv.getValue());								
			}

			@Override
			public void iHaveReceived(RemoteDevice d, RemoteObject o) {
				System.out.println("iHaveReceived: " + d + " object: " + o); 				
			}

			@Override
			public void covNotificationReceived(UnsignedInteger subscriberProcessIdentifier, RemoteDevice initiatingDevice,
					ObjectIdentifier monitoredObjectIdentifier, UnsignedInteger timeRemaining, SequenceOf<PropertyValue> listOfValues) {
				System.out.println("covNotificationReceived: initiatingDev: " + initiatingDevice + " monitoredObject: " 
						+ monitoredObjectIdentifier); 				
			}

			@Override
			public void eventNotificationReceived(UnsignedInteger processIdentifier, RemoteDevice initiatingDevice,
					ObjectIdentifier eventObjectIdentifier, TimeStamp timeStamp, UnsignedInteger notificationClass,
					UnsignedInteger priority, EventType eventType, CharacterString messageText,
					NotifyType notifyType, com.serotonin.bacnet4j.type.primitive.Boolean ackRequired,
					EventState fromState, EventState toState, NotificationParameters eventValues) {
				System.out.println("eventNotificationReceived: initiatingDev: " + initiatingDevice + " monitoredObject: " 
						+ eventObjectIdentifier); 				
			}

			@Override
			public void textMessageReceived(RemoteDevice textMessageSourceDevice, Choice messageClass,
					MessagePriority messagePriority, CharacterString message) {
				System.out.println("textMessageReceived: from: " + textMessageSourceDevice + " message: " + message); 				
			}

			@Override
			public void privateTransferReceived(UnsignedInteger vendorId, UnsignedInteger serviceNumber, Encodable serviceParameters) {
				System.out.println("provateTransferReceived: ..."); 								
			}

			@Override
			public void reinitializeDevice(ReinitializeDeviceRequest.ReinitializedStateOfDevice reinitializedStateOfDevice) {
				System.out.println("reinitializeDevice: " + reinitializedStateOfDevice); 								
			}

			@Override
			public void synchronizeTime(DateTime dateTime, boolean utc) {
				System.out.println("synchronizeTime: " + dateTime + " utc:" + utc); 								
			}
		});
		
		// Created with active as the initial present value. The state texts are given inactive
		// first, then active.
		var bi1 = new BinaryInputObject(device, 1, "Test Binary Input #1", BinaryPV.active);
		bi1.supportStateText("off", "on").supportDescription("This is some description...");
		// validate runs after the optional properties are configured and before the device is
		// initialized.
		bi1.validate();
		
		var av2 = new AnalogValueObject(device, 2, "Test Analog Value #2", 123.45f);
		av2.supportDescription("This is some other description #2...");
		// The initial value 123.45 lies inside these limits of -1000 to 1000.
		av2.supportLimits(-1000f, 1000f);
		av2.validate();
		
		System.out.println("Starting BACnet...");
		device.initialize();
		System.out.println("Started BACnet...");
		
		// 10 * 60 * 1000 = 600000 milliseconds, so main blocks for ten minutes while the device
		// runs.
		Thread.sleep(10 * 60 * 1000);		
		
		System.out.println("Stopping BACnet...");
		// The device is stopped before the objects get their onTerminate call in the loop below.
		device.terminate();
		
		// Local objects of other types are skipped. Only BACnetObjectExt instances receive
		// onTerminate.
		for (var obj : device.getLocalObjects())
			if (obj instanceof BACnetObjectExt) 
				((BACnetObjectExt)obj).onTerminate();
		
		System.out.println("Stopped BACnet...");
	}
}
