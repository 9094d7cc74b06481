/*
 * Binary input variant that refuses every remote presentValue write, so its value changes only
 * through local calls such as setPhysicalState.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.Polarity;

public class BinaryInputObject extends BinaryBaseObject {
	
	public BinaryInputObject(LocalDevice localDevice, int oid, String name, BinaryPV presentValue, boolean outOfService, Polarity polarity) throws BACnetServiceException {
		super(localDevice, ObjectType.binaryInput, oid, name, presentValue, outOfService, polarity);
	}

	/**
	 * Short form: in service with normal polarity, so the physical state equals presentValue.
	 */
	public BinaryInputObject(LocalDevice localDevice, int oid, String name, BinaryPV presentValue) throws BACnetServiceException {
		this(localDevice, oid, name, presentValue, false, Polarity.normal);
	}

	/**
	 * Writes to other properties still follow the base allowPropertyWrite rule.
	 */
	@Override
	protected boolean allowPresentValueWrite(BinaryPV value, PropertyValue pv) {
		return false;
	}

}
