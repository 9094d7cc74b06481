/*
 * Bridges a project load definition to a BACnet object on a local device. make picks the subclass
 * from the load type. initialize subscribes the object to the load's virtual producer when the
 * load is a producer, and terminate removes it again, so the two calls belong together. Data
 * arriving through onData is converted by the load definition and passed to the subclass's
 * onProjectData along with the previous value held in lastData.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.LoadDef;
import com.welrator.eib.Project;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ConsumerHelper;

/**
 * Converter of projects objects to the BACnet representation.
 * 
 */
public abstract class LD2BACnetObject extends ConsumerHelper 
{
	protected final LocalDevice 	device;
	protected final LoadDef 		loadDef;
	/**
	 * Holds the last converted value. It is null until the first usable value arrives, and it is
	 * left unchanged when a conversion gives null or an exception is thrown.
	 */
	protected Number				lastData = null;
	
	public LD2BACnetObject(LocalDevice device, LoadDef loadDef) {
		super(null);
		
		this.device = device;
		this.loadDef = loadDef;
	}
	
	public void initialize() {
		// Only producer loads are subscribed to. For them, the load's consumer must be an
		// EibVirtualProducer for the cast to succeed.
		if (loadDef.isProducer())
			((EibVirtualProducer)loadDef.getConsumer()).addConsumer(this);
	}
	
	public void terminate() {
		if (loadDef.isProducer())
			((EibVirtualProducer)loadDef.getConsumer()).removeConsumer(this);
	}
	
	/** Get the assigned BACnet instance number.
	 * 
	 * @return instance number
	 */
	public final int getBACnetInstanceNumber() { return loadDef.getBacNetObjectNumber(); }
	
	public final boolean isBACnetInput() { return loadDef.isBacNetInput(); }
	public final boolean isBACnetOutput() { return loadDef.isBacNetOutput(); }
	public final boolean isBACnetValue() { return loadDef.isBacNetValue(); }
	
	/**
	 * Both checks must pass. For example, instance number 0 gives false even when the load is
	 * enabled.
	 */
	public static final boolean canExportAsBACnetObject(LoadDef ld) {		
		if (ld.getBacNetObjectNumber() <= 0)
			return false;
		if (ld.isBacNetDisabled())
			return false;
		
		return true;
	}

	@Override
	public VarDef getInDef() {
		return VarDef.ANY;
	}

	@Override
	public Project getProject() {
		return loadDef.getProject();
	}

	@Override
	protected void onData(long hint, Object data) {
		try {
			var value = loadDef.convertReceivedValue(data);
			// A null conversion means there is no usable value: the data is dropped and lastData
			// is kept.
			if (value == null)
				return;
			
			onProjectData(value, lastData);
			// lastData is updated only after the subclass has handled the value, so an exception
			// keeps the old previous value for the next call.
			lastData = value;
		} catch (Throwable t) {
			t.printStackTrace(System.err);
		}
	}
	
	protected abstract void onProjectData(Number data, Number prevData);
	
	/**
	 * Returns null for any load type not listed, so callers must check the result.
	 */
	public static LD2BACnetObject make(LocalDevice device, LoadDef loadDef) {
		// pick the BACnet representation by load type
		switch (loadDef.getType()) {
			case LoadDef.T_OnOff:
			case LoadDef.T_UpDown:
			case LoadDef.T_StartStop:
			case LoadDef.T_OpenClose:
			case LoadDef.T_EnableDisable:
			case LoadDef.T_CloseOpen:
			case LoadDef.T_StopStart:
			case LoadDef.T_DisableEnable:
			case LoadDef.T_DownUp:
			case LoadDef.T_OffOn:
				return new LD2BinaryObject(device, loadDef);
				
			case LoadDef.T_Percent:
			case LoadDef.T_Percent8Bit:
				return new LD2AnalogObject(device, loadDef);
				
			case LoadDef.T_Temperature: return new LD2AnalogObject(device, loadDef);
			case LoadDef.T_Value: 
			case LoadDef.T_Trigger: 
				return new LD2AnalogObject(device, loadDef);
		}
		
		return null;
	}	
}
