/*
 * Binary output variant that keeps the base rules: remote BinaryPV writes to presentValue are
 * accepted and passed to propertyPresentValueWritten.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.Polarity;

public class BinaryOutputObject extends BinaryBaseObject {
	
	public BinaryOutputObject(LocalDevice localDevice, int oid, String name, BinaryPV presentValue, boolean outOfService, Polarity polarity) throws BACnetServiceException {
		super(localDevice, ObjectType.binaryOutput, oid, name, presentValue, outOfService, polarity);
	}

	/**
	 * Short form: the object starts in service with normal polarity.
	 */
	public BinaryOutputObject(LocalDevice localDevice, int oid, String name, BinaryPV presentValue) throws BACnetServiceException {
		this(localDevice, oid, name, presentValue, false, Polarity.normal);
	}

}
