/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.obj;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

/** An object of a local device, holding its properties in memory. */
public class BACnetObject {
	private final LocalDevice localDevice;
	private final ObjectIdentifier id;
	private final Map<PropertyIdentifier, Encodable> properties = new ConcurrentHashMap<>();

	public BACnetObject(LocalDevice localDevice, ObjectIdentifier id) {
		this.localDevice = localDevice;
		this.id = id;
	}

	public ObjectIdentifier getId() {
		return id;
	}

	/** Returns null for a property that was never set. */
	public Encodable getProperty(PropertyIdentifier pid) throws BACnetServiceException {
		if (pid == null)
			throw new BACnetServiceException("No property given");
		return properties.get(pid);
	}

	public void setProperty(PropertyIdentifier pid, Encodable value) throws BACnetServiceException {
		if (pid == null || value == null)
			throw new BACnetServiceException("No property or value given for " + id);
		properties.put(pid, value);
	}

	public String getObjectName() {
		Encodable name = properties.get(PropertyIdentifier.objectName);
		return name == null ? null : name.toString();
	}

	/** Every object needs a name. */
	public void validate() throws BACnetServiceException {
		if (getObjectName() == null)
			throw new BACnetServiceException("Object " + id + " has no name");
	}
}
