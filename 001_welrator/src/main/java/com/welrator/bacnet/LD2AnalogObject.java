/*
 * Bridges one load definition to a single BACnet analog object, choosing a value, output or input
 * object in that order of preference from the load's BACnet settings. The chosen object starts
 * with the load's name, a present value of 0 and the load's description, plus limits when both min
 * and max are known. Remote writes to a value or output object go to the load through
 * sendTestLoad. Project data flowing the other way is copied into whichever object exists.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.primitive.Real;
import com.welrator.eib.LoadDef;

public class LD2AnalogObject extends LD2BACnetObject {
	protected AnalogInputObject in = null;
	protected AnalogOutputObject out = null;
	protected AnalogValueObject val = null;
	
	public LD2AnalogObject(LocalDevice device, LoadDef loadDef) {
		super(device, loadDef);
		int oid = getBACnetInstanceNumber();
		// A non-positive instance number leaves all three fields null, so onProjectData has
		// nothing to update.
		if(oid <= 0) return;
		// If construction throws, the exception is printed and the field being built stays null.
		try {
			if(isBACnetValue()) {
				val = new AnalogValueObject(device, oid, loadDef.getName(), 0) {
					@Override
					protected void propertyPresentValueWritten(Real value, PropertyValue pv) {
						try {
							LD2AnalogObject.this.loadDef.sendTestLoad(value.floatValue());
							if(in != null) in.setAnalogValue(value.floatValue());
							if(out != null) out.setAnalogValue(value.floatValue());
						} catch(Throwable t) { t.printStackTrace(System.err); }
					}
				};
				val.supportDescription(loadDef.getLongDisplayName());
				if((loadDef.getMin() != null) && (loadDef.getMax() != null)) val.supportLimits(loadDef.getMin().floatValue(), loadDef.getMax().floatValue());
			}
			// Each later branch requires the earlier fields to be null, so at most one of the
			// three objects is created.
			if((val == null) && (isBACnetOutput())) {
				out = new AnalogOutputObject(device, oid, loadDef.getName(), 0) {
					@Override
					protected void propertyPresentValueWritten(Real value, PropertyValue pv) {
						try {
							LD2AnalogObject.this.loadDef.sendTestLoad(value.floatValue());
							if(in != null) in.setAnalogValue(value.floatValue());
							if(val != null) val.setAnalogValue(value.floatValue());
						} catch(Throwable t) { t.printStackTrace(System.err); }
					}
				};
				out.supportDescription(loadDef.getLongDisplayName());
				if((loadDef.getMin() != null) && (loadDef.getMax() != null)) out.supportLimits(loadDef.getMin().floatValue(), loadDef.getMax().floatValue());
			}
			if((val == null) && (out == null) && (isBACnetInput())) {
				in = new AnalogInputObject(device, oid, loadDef.getName(), 0);
				in.supportDescription(loadDef.getLongDisplayName());
				if((loadDef.getMin() != null) && (loadDef.getMax() != null)) in.supportLimits(loadDef.getMin().floatValue(), loadDef.getMax().floatValue());
			}
		} catch(BACnetServiceException bse) { bse.printStackTrace(System.err); }
	}

	@Override
	protected void onProjectData(Number data, Number prevData) {
		// Null data is ignored; otherwise the same float goes to every object that exists, which
		// here is at most one.
		if(data == null) return;
		try {
			if(in != null) in.setAnalogValue(data.floatValue());
			if(out != null) out.setAnalogValue(data.floatValue());
			if(val != null) val.setAnalogValue(data.floatValue());
		} catch(BACnetServiceException bse) { bse.printStackTrace(System.err); }
	}
}
