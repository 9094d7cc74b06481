/*
 * Analog input variant: it has the same properties as the analog base, but every remote
 * presentValue write is refused, so the value changes only through local calls such as
 * setAnalogValue.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.primitive.Real;

public class AnalogInputObject extends AnalogBaseObject {

	public AnalogInputObject(LocalDevice localDevice, int oid, String name, float presentValue, EngineeringUnits units, boolean outOfService) throws BACnetServiceException {
		super(localDevice, ObjectType.analogInput, oid, name, presentValue, units, outOfService);
	}
	
	/**
	 * Short form: the null units argument becomes noUnits, and the object starts in service.
	 */
	public AnalogInputObject(LocalDevice localDevice, int oid, String name, float presentValue) throws BACnetServiceException {
		this(localDevice, oid, name, presentValue, null, false);
	}
	
	/**
	 * Only presentValue is affected; writes to other properties still follow the base
	 * allowPropertyWrite rule.
	 */
	@Override
	protected boolean allowPresentValueWrite(Real value, PropertyValue pv) {
		return false;
	}

}
