/*
 * Declares a dimmer device whose consumer and producer accessors all return null, whose
 * definitions list three entries, "in", "out" and "coef", with no bound variables, and whose
 * onCtrl ignores every event.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.tp.comp.Logger;

/**
 * Блок диммера. Входы и выходы пока не реализованы.
 */
public class Dimmer extends AbstractDevice implements CtrlComponent {

	protected static final Logger log = Logger.getLogger(Dimmer.class);
	
	/**
	 * Every accessor in this class returns null, so callers must handle a null consumer or
	 * producer.
	 */
	public EibVirtualConsumer getOnOffInput() {
		return null;
	}

	public EibVirtualConsumer getOnInput() {
		return null;
	}

	public EibVirtualConsumer getOffInput() {
		return null;
	}

	public EibVirtualConsumer getStepUpDownInput() {
		return null;
	}

	public EibVirtualConsumer getStepUpInput() {
		return null;
	}

	public EibVirtualConsumer getStepDownInput() {
		return null;
	}

	public EibVirtualConsumer getIncDecInput() {
		return null;
	}

	public EibVirtualConsumer getIncInput() {
		return null;
	}

	public EibVirtualConsumer getDecInput() {
		return null;
	}

	public EibVirtualConsumer getIncDecStopInput() {
		return null;
	}

	public EibVirtualConsumer getSetInput() {
		return null;
	}

	public EibVirtualProducer getStatusInput() {
		return null;
	}

	public EibVirtualProducer getSwitchOutput() {
		return null;
	}

	public EibVirtualProducer getDimmingOutput() {
		return null;
	}

	public EibVirtualProducer getSetOutput() {
		return null;
	}

	public EibVirtualProducer getValue() {
		return null;
	}

	public EibVirtualProducer getOnValue() {
		return null;
	}

	public EibVirtualProducer getOffValue() {
		return null;
	}

	public EibVirtualProducer getState3Value() {
		return null;
	}

	public EibVirtualProducer getState5Value() {
		return null;
	}

	public EibVirtualConsumer getVarStepIn() {
		return null;
	}

	public EibVirtualProducer getVarStepOut() {
		return null;
	}

	public EibVirtualConsumer getStatResetInput() {
		return null;
	}

	public EibVirtualProducer getStatWorkTime() {
		return null;
	}

	public EibVirtualProducer getStatAccomulator() {
		return null;
	}

	
	
	
	/**
	 * Each entry uses its one word for all three label fields, and no consumer or producer is
	 * attached, so data cannot flow through these definitions.
	 */
	private class Definitions extends EibVirtualDevice.IODefs{

		Definitions(EibVirtualDevice _vdevice){
			
			super(_vdevice);
		
		
			addIODef(new EibVirtualDevice.IODef("in", "in", "in", 6, null, null));
			addIODef(new EibVirtualDevice.IODef("out", "out", "out", 6, null, null));
			addIODef(new EibVirtualDevice.IODef("coef", "coef", "coef", 1, null, null));
		
		}
	}
	
	/**
	 * Created at field initialisation, so getDefinitions always returns the same instance and
	 * never rebuilds it.
	 */
	private Definitions defs = new Definitions(this);
	
	protected EibVirtualDevice.IODefs getDefinitions() {
		return defs;
	}

	/**
	 * Returns a literal rather than a str() lookup, unlike the other blocks.
	 */
	public String getDevTypeName() {
		return "Dimmer";
	}

	
	public void onCtrl(int event, Object data) {
	}

}
