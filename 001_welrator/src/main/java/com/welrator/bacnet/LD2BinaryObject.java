/*
 * Exposes an on/off style load as at most one BACnet binary object. A value object is created if
 * the load is marked as a BACnet value, otherwise an output object, otherwise an input object.
 * Writes of the present value from the BACnet side are sent to the load as a test value of 1 or 0.
 * Data coming from the project sets the physical state of whichever object exists.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.exception.BACnetServiceException;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;
import com.serotonin.bacnet4j.type.enumerated.BinaryPV;
import com.welrator.eib.LoadDef;

public class LD2BinaryObject extends LD2BACnetObject 
{
	/**
	 * At most one of these three fields is non-null after construction. All three stay null when
	 * the instance number is not positive or no BACnet role is set.
	 */
	protected BinaryInputObject 	in = null;
	protected BinaryOutputObject 	out = null;
	protected BinaryValueObject 	val = null;
	
	public LD2BinaryObject(LocalDevice device, LoadDef loadDef) {
		super(device, loadDef);
		
		var oid = getBACnetInstanceNumber();
		// Returning here leaves in, out and val null, so onProjectData has nothing to update.
		if (oid <= 0)
			return;
		
		// state texts for the active/inactive states, by load type
		String on, off;
		switch (loadDef.getType()) {
			case LoadDef.T_OnOff: on = "On"; off = "Off"; break;
			case LoadDef.T_UpDown: on = "Up"; off = "Down"; break;
			case LoadDef.T_StartStop: on = "Start"; off = "Stop"; break;
			case LoadDef.T_OpenClose: on = "Open"; off = "Close"; break;
			case LoadDef.T_EnableDisable: on = "Enable"; off = "Disable"; break;
			case LoadDef.T_CloseOpen: on = "Close"; off = "Open"; break;
			case LoadDef.T_StopStart: on = "Stop"; off = "Start"; break;
			case LoadDef.T_DisableEnable: on = "Disable"; off = "Enable"; break;
			case LoadDef.T_DownUp: on = "Down"; off = "Up"; break;
			case LoadDef.T_OffOn: on = "Off"; off = "On"; break;
			default: on = "On"; off = "Off";
		}
		
		try {
			if (isBACnetValue()) {
				val = new BinaryValueObject(device, oid, loadDef.getName(), BinaryPV.active) {
					@Override
					protected void propertyPresentValueWritten(BinaryPV value, PropertyValue pv) {
						// active is mapped to 1 and inactive to 0 before the value is sent to the
						// load.
						var sv = (value == BinaryPV.active) ? 1 : 0;
						
						try {
							loadDef.sendTestLoad(sv);
							
							if (in != null)
								in.setPhysicalState(sv != 0);
							if (out != null)
								out.setPhysicalState(sv != 0);
						} catch (Throwable t) {
							t.printStackTrace(System.err);
						}
					}
				};
				
				val.supportDescription(loadDef.getLongDisplayName());
				// The inactive text is passed first, then the active text.
				val.supportStateText(off, on);
			}
			
			// Checking val first gives the value role priority over the output role. The output
			// check in turn excludes the input role below.
			if (val == null && isBACnetOutput()) {
				out = new BinaryOutputObject(device, oid, loadDef.getName(), BinaryPV.active) {
					@Override
					protected void propertyPresentValueWritten(BinaryPV value, PropertyValue pv) {
						var sv = (value == BinaryPV.active) ? 1 : 0;
						
						try {
							loadDef.sendTestLoad(sv);
							
							if (in != null)
								in.setPhysicalState(sv != 0);
							if (val != null)
								val.setPhysicalState(sv != 0);
						} catch (Throwable t) {
							t.printStackTrace(System.err);
						}
					}					
				};
				out.supportDescription(loadDef.getLongDisplayName());
				out.supportStateText(off, on);
			}
			
			if (val == null && out == null && isBACnetInput()) {
				in = new BinaryInputObject(device, oid, loadDef.getName(), BinaryPV.active);
				in.supportDescription(loadDef.getLongDisplayName());
				in.supportStateText(off, on);
			}
		} catch (BACnetServiceException bse) {
			bse.printStackTrace(System.err);
		}
		
	}

	@Override
	protected void onProjectData(Number data, Number prevData) {
		if (data == null)
			return;
		
		try {
			if (in != null)
				in.setPhysicalState(data.intValue() != 0);
			
			if (out != null)
				out.setPhysicalState(data.intValue() != 0);
			
			if (val != null)
				val.setPhysicalState(data.intValue() != 0);
		} catch (BACnetServiceException bse) {
			bse.printStackTrace(System.err);
		}		
	}
}
