/*
 * Binary value variant that passes no polarity, so the physical-state methods treat it as normal;
 * remote BinaryPV writes to presentValue are accepted.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;

public class BinaryValueObject extends BinaryBaseObject {
	
	public BinaryValueObject(LocalDevice localDevice, int oid, String name, BinaryPV presentValue, boolean outOfService) throws BACnetServiceException {
		super(localDevice, ObjectType.binaryValue, oid, name, presentValue, outOfService, null);
	}

	public BinaryValueObject(LocalDevice localDevice, int oid, String name, BinaryPV presentValue) throws BACnetServiceException {
		// Short form: the object starts in service.
		this(localDevice, oid, name, presentValue, false);
	}

}
