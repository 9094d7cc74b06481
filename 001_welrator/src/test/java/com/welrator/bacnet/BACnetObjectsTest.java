/*
 * Builds a fresh device with BACnetObjectExtProcessor as event listener, creates objects on it and
 * writes their properties through the device by type and instance number. The tests check which
 * present-value writes are refused and leave the value unchanged, and which reach the
 * propertyPresentValueWritten hook of a subclass. They also check how polarity and the
 * out-of-service flag relate present value to physical state.
 */
package com.welrator.bacnet;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.Polarity;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;

/** The objects on a device that, as in BacNetServer, has a BACnetObjectExtProcessor. */
class BACnetObjectsTest {

	/**
	 * A new device per test, so instance numbers reused across tests never meet; the listener is
	 * added before any object exists.
	 */
	static LocalDevice device() {
		LocalDevice device = new LocalDevice(12345, new Transport(new IpNetwork("127.0.0.1", 47808)));
		device.getEventHandler().addListener(new BACnetObjectExtProcessor());
		return device;
	}

	static void write(LocalDevice device, ObjectType type, int oid, PropertyIdentifier pid, Encodable value) throws BACnetServiceException {
		// Addresses the object by type and instance, so the write passes through the device and
		// its listener instead of calling the object.
		device.receiveWriteProperty(new ObjectIdentifier(type, oid), new PropertyValue(pid, value));
	}

	static Encodable presentValue(BACnetObject obj) throws BACnetServiceException {
		return obj.getProperty(PropertyIdentifier.presentValue);
	}

	@Test
	void inputsRefusePresentValueWrites() throws Exception {
		LocalDevice device = device();
		BinaryInputObject bi = new BinaryInputObject(device, 1, "bi", BinaryPV.active);
		AnalogInputObject ai = new AnalogInputObject(device, 2, "ai", 1.5f);
		BinaryOutputObject bo = new BinaryOutputObject(device, 3, "bo", BinaryPV.active);
		assertThrows(BACnetServiceException.class, () -> write(device, ObjectType.binaryInput, 1, PropertyIdentifier.presentValue, BinaryPV.inactive));
		assertThrows(BACnetServiceException.class, () -> write(device, ObjectType.analogInput, 2, PropertyIdentifier.presentValue, new Real(7f)));
		// This write sends a Real to a binary output; the next test shows the same kind of object
		// taking a BinaryPV present value.
		assertThrows(BACnetServiceException.class, () -> write(device, ObjectType.binaryOutput, 3, PropertyIdentifier.presentValue, new Real(0f)));
		// The refused writes left each present value as constructed.
		assertEquals(BinaryPV.active, presentValue(bi));
		assertEquals(1.5f, ai.getAnalogValue());
		assertEquals(BinaryPV.active, presentValue(bo));
		// other properties of an input stay writable
		write(device, ObjectType.binaryInput, 1, PropertyIdentifier.description, new CharacterString("hall"));
		assertEquals(new CharacterString("hall"), bi.getProperty(PropertyIdentifier.description));
	}

	@Test
	void valueAndOutputWritesReachTheHook() throws Exception {
		LocalDevice device = device();
		List<Object> written = new ArrayList<>();
		AnalogValueObject av = new AnalogValueObject(device, 2, "av", 0f) {
			@Override
			protected void propertyPresentValueWritten(Real value, PropertyValue pv) {
				written.add(value.floatValue());
			}
		};
		// Kept in no variable: the device still reaches it by type and instance 4.
		new BinaryOutputObject(device, 4, "bo", BinaryPV.active) {
			@Override
			protected void propertyPresentValueWritten(BinaryPV value, PropertyValue pv) {
				written.add(value);
			}
		};
		write(device, ObjectType.analogValue, 2, PropertyIdentifier.presentValue, new Real(5f));
		write(device, ObjectType.binaryOutput, 4, PropertyIdentifier.presentValue, BinaryPV.inactive);
		// One entry per hook, in write order, so each hook ran once with the written value.
		assertEquals(List.of(5f, BinaryPV.inactive), written);
		assertEquals(5f, av.getAnalogValue());
	}

	@Test
	void binaryPolarity() throws Exception {
		LocalDevice device = device();
		// Reverse polarity inverts: physical state active shows as present value inactive.
		BinaryOutputObject reverse = new BinaryOutputObject(device, 1, "rev", BinaryPV.inactive, false, Polarity.reverse);
		reverse.setPhysicalState(true);
		assertEquals(BinaryPV.inactive, presentValue(reverse));
		assertEquals(BinaryPV.active, reverse.getPhysicalState());

		// With the fifth argument true, as for this object named outOfService, reverse polarity is
		// not applied: present inactive reads back as physical inactive.
		BinaryOutputObject outOfService = new BinaryOutputObject(device, 2, "oos", BinaryPV.inactive, true, Polarity.reverse);
		assertEquals(BinaryPV.inactive, outOfService.getPhysicalState());

		// A binary value takes no polarity argument, so physical false maps straight to present
		// inactive.
		BinaryValueObject value = new BinaryValueObject(device, 3, "val", BinaryPV.active);
		value.setPhysicalState(false);
		assertEquals(BinaryPV.inactive, presentValue(value));
		assertEquals(BinaryPV.inactive, value.getPhysicalState());
	}
}
