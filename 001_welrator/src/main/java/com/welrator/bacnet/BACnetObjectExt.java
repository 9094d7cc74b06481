/*
 * Base class for the objects in this package, adding typed property access and overridable write
 * hooks to the library object. Subclasses fill properties through the synchronized _set and read
 * them back with get. They override allowPropertyWrite and propertyWritten, whose defaults here
 * accept every write and do nothing.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.type.Encodable;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

public class BACnetObjectExt extends BACnetObject {
	
	public BACnetObjectExt(LocalDevice localDevice, ObjectIdentifier id) {
		super(localDevice, id);
	}

	public BACnetObjectExt supportDescription(String description) {
		// A null description is stored as the text "<null>" rather than being left unset.
		_set(PropertyIdentifier.description, new CharacterString(description != null ? description : "<null>"));
		return this;
	}

	@SuppressWarnings("unchecked")
	protected <T extends Encodable> T get(PropertyIdentifier pid) {
		// The cast is unchecked, so a wrong target type shows up as a ClassCastException at the
		// caller; a failing read returns null instead of throwing.
		try {
			return (T)getProperty(pid);
		} catch (BACnetServiceException ex) {
			return null;
		}
	}

	protected final void set(PropertyIdentifier pid, Encodable value) {
		try {
			setProperty(pid, value);
		} catch (BACnetServiceException ex) {
			throw new RuntimeException("BUG! "+ex.getMessage(), ex);
		}
	}
	
	protected final synchronized void _set(PropertyIdentifier pid, Encodable value) {
		set(pid, value);
	}
	
	protected boolean allowPropertyWrite(PropertyValue pv) {
		return true;
	}
	
	protected void propertyWritten(PropertyValue pv) {
	}
	
	protected void onTerminate() {
	}
}
