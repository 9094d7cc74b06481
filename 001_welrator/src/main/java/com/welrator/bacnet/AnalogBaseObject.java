/*
 * Builds a BACnet analog object on the local device with a fixed set of standard properties, and
 * registers it with that device as the last step of construction. Subclasses choose the object
 * type and steer remote writes to presentValue through two hooks: allowPresentValueWrite decides
 * whether a write is accepted, and propertyPresentValueWritten reacts to it afterwards. Local code
 * reads and writes the value as a float.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.StatusFlags;
import com.serotonin.bacnet4j.type.enumerated.EngineeringUnits;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.enumerated.Reliability;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;
import com.serotonin.bacnet4j.type.primitive.Real;

public class AnalogBaseObject extends BACnetObjectExt {

	public AnalogBaseObject(LocalDevice localDevice, ObjectType ot, int oid, String name, float presentValue, EngineeringUnits units, boolean outOfService) throws BACnetServiceException {
		super(localDevice, new ObjectIdentifier(ot, oid));
		assert((name != null));
		// A null units argument becomes noUnits, so the units property is always set.
		if(units == null) units = EngineeringUnits.noUnits;
		_set(PropertyIdentifier.objectName, new CharacterString(name));
		_set(PropertyIdentifier.eventState, EventState.normal);
		_set(PropertyIdentifier.outOfService, new com.serotonin.bacnet4j.type.primitive.Boolean(outOfService));
		// The last status flag mirrors outOfService, so passing true yields StatusFlags(false,
		// false, false, true) next to outOfService = true.
		_set(PropertyIdentifier.statusFlags, new StatusFlags(false, false, false, outOfService));
		_set(PropertyIdentifier.units, units);
		_set(PropertyIdentifier.presentValue, new Real(presentValue));
		_set(PropertyIdentifier.reliability, Reliability.noFaultDetected);
		// Registration comes after every property is filled in. A BACnetServiceException from this
		// constructor can only come from here, because _set turns its own failures into unchecked
		// exceptions.
		localDevice.addObject(this);
	}
	
	public AnalogBaseObject supportLimits(float lowLimit, float highLimit) {
		_set(PropertyIdentifier.highLimit, new Real(highLimit));
		_set(PropertyIdentifier.lowLimit,  new Real(lowLimit));
		return this;
	}

	public float getAnalogValue() {
		Real presentValue = get(PropertyIdentifier.presentValue);
		return presentValue.floatValue();
	}

	/**
	 * Goes straight to setProperty rather than through allowPropertyWrite, so local updates
	 * succeed even where allowPresentValueWrite refuses remote ones.
	 */
	public void setAnalogValue(float value) throws BACnetServiceException {
		 setProperty(PropertyIdentifier.presentValue, new Real(value));
	}
	
	@Override
	protected boolean allowPropertyWrite(PropertyValue pv) {
		 final PropertyIdentifier pid = pv.getPropertyIdentifier();
		 if (pid.equals(PropertyIdentifier.presentValue)) {
			// A presentValue write whose value is not a Real is refused outright; other properties
			// fall back to the base rule.
			if(pv.getValue() instanceof Real) {
				return allowPresentValueWrite((Real)pv.getValue(), pv);
			} else return false;
		 } else return super.allowPropertyWrite(pv);
	}
	
	@Override
	protected void propertyWritten(PropertyValue pv) {
		 final PropertyIdentifier pid = pv.getPropertyIdentifier();
		 if (pid.equals(PropertyIdentifier.presentValue)) {
			if(pv.getValue() instanceof Real) {
				propertyPresentValueWritten((Real)pv.getValue(), pv);
			}
		 }
		super.propertyWritten(pv);
	}
	
	protected boolean allowPresentValueWrite(Real value, PropertyValue pv) {
		return true;
	}
	
	protected void propertyPresentValueWritten(Real value, PropertyValue pv) {
	}

}
