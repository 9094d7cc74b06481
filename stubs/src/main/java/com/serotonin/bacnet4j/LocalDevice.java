/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.serotonin.bacnet4j.event.DeviceEventHandler;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

/**
 * A device on this machine: its device object, its other objects and its event handler. It
 * neither sends nor receives; receiveWriteProperty is how a test or a try delivers a write.
 */
public class LocalDevice {
	private final Transport transport;
	private final BACnetObject configuration;
	private final DeviceEventHandler eventHandler = new DeviceEventHandler();
	private final List<BACnetObject> localObjects = new CopyOnWriteArrayList<>();

	public LocalDevice(int deviceId, Transport transport) {
		this.transport = transport;
		configuration = new BACnetObject(this, new ObjectIdentifier(ObjectType.device, deviceId));
	}

	public BACnetObject getConfiguration() {
		return configuration;
	}

	public DeviceEventHandler getEventHandler() {
		return eventHandler;
	}

	/** The stand-in opens no socket: starting checks the device object and prints its objects. */
	public void initialize() throws Exception {
		configuration.validate();
		List<String> objects = new java.util.ArrayList<>();
		for (BACnetObject obj : localObjects)
			objects.add(obj.getId() + " '" + obj.getObjectName() + "'");
		System.out.println("BACnet " + configuration.getId() + " started with " + objects);
	}

	/**
	 * Empty in this stub; BACnet4J's terminate also shuts the transport down.
	 */
	public void terminate() {
	}

	/** An object id may be used once per device. */
	public void addObject(BACnetObject obj) throws BACnetServiceException {
		if (getObject(obj.getId()) != null)
			throw new BACnetServiceException("Object " + obj.getId() + " already exists");
		localObjects.add(obj);
	}

	public List<BACnetObject> getLocalObjects() {
		return localObjects;
	}

	private BACnetObject getObject(ObjectIdentifier id) {
		for (BACnetObject obj : localObjects)
			if (obj.getId().equals(id))
				return obj;
		return null;
	}

	/**
	 * A write-property request that arrived for one of the objects: the listeners may refuse it;
	 * else it is stored and they are told.
	 */
	public void receiveWriteProperty(ObjectIdentifier id, PropertyValue pv) throws BACnetServiceException {
		BACnetObject obj = getObject(id);
		if (obj == null)
			throw new BACnetServiceException("Unknown object " + id);
		if (!eventHandler.checkAllowPropertyWrite(obj, pv))
			throw new BACnetServiceException("Write access denied: " + id + " " + pv.getPropertyIdentifier());
		obj.setProperty(pv.getPropertyIdentifier(), pv.getValue());
		eventHandler.propertyWritten(obj, pv);
	}
}
