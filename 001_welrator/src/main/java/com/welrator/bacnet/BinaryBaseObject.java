/*
 * Builds a BACnet binary object with a fixed set of standard properties, an optional polarity and
 * optional state texts, and registers it with the local device at the end of construction. Remote
 * presentValue writes are filtered by allowPresentValueWrite and reported to
 * propertyPresentValueWritten; subclasses can override both. getPhysicalState and setPhysicalState
 * translate between presentValue and the physical state, inverting through polarity.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.constructed.StatusFlags;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.serotonin.bacnet4j.type.enumerated.EventState;
import com.serotonin.bacnet4j.type.enumerated.ObjectType;
import com.serotonin.bacnet4j.type.enumerated.Polarity;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.enumerated.Reliability;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.serotonin.bacnet4j.type.primitive.ObjectIdentifier;

public class BinaryBaseObject extends BACnetObjectExt {

	public BinaryBaseObject(LocalDevice localDevice, ObjectType ot, int oid, String name, BinaryPV presentValue, boolean outOfService, Polarity polarity) throws BACnetServiceException {
		super(localDevice, new ObjectIdentifier(ot, oid));
		assert((name != null));
		// presentValue must be supplied, since the physical-state methods compare it directly.
		assert(presentValue != null);
		_set(PropertyIdentifier.objectName, new CharacterString(name));
		_set(PropertyIdentifier.eventState, EventState.normal);
		_set(PropertyIdentifier.outOfService, new com.serotonin.bacnet4j.type.primitive.Boolean(outOfService));
		_set(PropertyIdentifier.statusFlags, new StatusFlags(false, false, false, outOfService));
		_set(PropertyIdentifier.presentValue, presentValue);
		// Polarity is optional: when it is null the property is not set, and the physical-state
		// methods treat that as normal.
		if(polarity != null) _set(PropertyIdentifier.polarity, polarity);
		_set(PropertyIdentifier.reliability, Reliability.noFaultDetected);
		localDevice.addObject(this);
	}
	
	/**
	 * Returns this so it can be chained after construction; both texts are stored exactly as
	 * given.
	 */
	public BinaryBaseObject supportStateText(String inactive, String active) {
		_set(PropertyIdentifier.inactiveText, new CharacterString(inactive));
		_set(PropertyIdentifier.activeText,  new CharacterString(active));
		return this;
	}

	public BinaryPV getPhysicalState() {
		final BinaryPV presentValue = get(PropertyIdentifier.presentValue);
		final com.serotonin.bacnet4j.type.primitive.Boolean outOfService = get(PropertyIdentifier.outOfService);
		// An out-of-service object reports presentValue unchanged, whatever its polarity.
		if(outOfService.booleanValue()) return presentValue;
		final Polarity polarity = get(PropertyIdentifier.polarity);
		// Null or normal polarity returns presentValue as it is. Otherwise it is inverted; for
		// example, reverse polarity with presentValue active gives inactive.
		if((polarity == null) || (polarity.equals(Polarity.normal))) return presentValue;
		// non-normal polarity: physical state is the inverse of the present value
		if(presentValue.equals(BinaryPV.active)) return BinaryPV.inactive; else return BinaryPV.active;
	}
	
	public void setPhysicalState(boolean active) throws BACnetServiceException {
		final Polarity polarity = get(PropertyIdentifier.polarity);
		// Only reverse polarity inverts the request, so setPhysicalState(true) with reverse
		// polarity stores inactive. Unlike getPhysicalState, this method does not consult
		// outOfService.
		if((polarity != null) && (Polarity.reverse.equals(polarity))) active = !active;
		// Uses setProperty directly, so allowPresentValueWrite plays no part and input objects can
		// still be updated this way.
		setProperty(PropertyIdentifier.presentValue, (active ? BinaryPV.active : BinaryPV.inactive));
	}

	@Override
	protected boolean allowPropertyWrite(PropertyValue pv) {
		 final PropertyIdentifier pid = pv.getPropertyIdentifier();
		 if (pid.equals(PropertyIdentifier.presentValue)) {
			// A write to presentValue must carry a BinaryPV; any other value type is refused.
			if(pv.getValue() instanceof BinaryPV) {
				return allowPresentValueWrite((BinaryPV)pv.getValue(), pv);
			} else return false;
		 } else return super.allowPropertyWrite(pv);
	}
	
	@Override
	protected void propertyWritten(PropertyValue pv) {
		 final PropertyIdentifier pid = pv.getPropertyIdentifier();
		 if (pid.equals(PropertyIdentifier.presentValue)) {
			if(pv.getValue() instanceof BinaryPV) {
				propertyPresentValueWritten((BinaryPV)pv.getValue(), pv);
			}
		 }
		super.propertyWritten(pv);
	}
	
	protected boolean allowPresentValueWrite(BinaryPV value, PropertyValue pv) {
		return true;
	}
	
	protected void propertyPresentValueWritten(BinaryPV value, PropertyValue pv) {
	}

}
