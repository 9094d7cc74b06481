/*
 * Analog value variant; like the output form, it accepts remote Real writes to presentValue and
 * differs only in the object type it registers as.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;

public class AnalogValueObject extends AnalogBaseObject {

	public AnalogValueObject(LocalDevice localDevice, int oid, String name, float presentValue, EngineeringUnits units, boolean outOfService) throws BACnetServiceException {
		super(localDevice, ObjectType.analogValue, oid, name, presentValue, units, outOfService);
	}
	
	/**
	 * Short form: units become noUnits and the object starts in service.
	 */
	public AnalogValueObject(LocalDevice localDevice, int oid, String name, float presentValue) throws BACnetServiceException {
		this(localDevice, oid, name, presentValue, null, false);
	}
	
}
