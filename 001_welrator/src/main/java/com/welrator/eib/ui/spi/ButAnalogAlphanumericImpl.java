/*
 * Shows a numeric value as an analog control and sends values set on the control back out.
 * Incoming numbers are clamped to the valFrom..valTo range and turned into a 0..100 percentage for
 * the UI. UI values are clamped to 0..100 and mapped back into that range before being sent as a
 * Double. The same two bounds feed both conversions, so changing them rescales display and output
 * together.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarDouble;
import com.welrator.eib.ctrl.VarDoubleHelper;
import com.welrator.eib.ctrl.VarInteger;
import com.welrator.eib.ui.ButAnalogAlphanumeric;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class ButAnalogAlphanumericImpl extends UIComponentImpl implements ButAnalogAlphanumeric 
{
	protected static final Logger log = Logger.getLogger(ButAnalogAlphanumericImpl.class);
	
	protected VarDoubleHelper input = new VarDoubleHelper(this, false) 
	{
		protected void onData(long hint, double data) 
		{
			double perc = toPercent(data);
			ButAnalogAlphanumericImpl.this.setAnalog(perc);
			setValue(hint, data);
		}
	};
	protected ProducerHelper output = new ProducerHelper(VarDef.FLOAT, this, false);
	
	/**
	 * Index 0 selects the first entry, which onLoad treats as restoring the last saved state; any
	 * other index keeps the init value.
	 */
	protected VarInteger initMode = new VarInteger(this,  new String [] { str("initmode.last"), str("initmode.initvalue")}); 
	protected VarDouble init = new VarDouble(this, 0.0);
	protected VarDouble valFrom = new VarDouble(this, 0.0);
	protected VarDouble valTo = new VarDouble(this, 255.0);
	
	public ButAnalogAlphanumericImpl() {this(null);}
	public ButAnalogAlphanumericImpl(Properties initProperties) {super(initProperties);}

	protected void onLoad(PersistentStorage ps)
	{
		super.onLoad(ps);
		// The init value is shown first; with mode 0, loadLastState runs afterwards and can
		// replace it.
		setAnalog(toPercent(init.getValue()));
		if (initMode.getValue() == 0)
			loadLastState(ps);
	}
	
	protected void populateIoDefs(EibVirtualDevice.IODefs defs) 
	{	
		EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(
				str("grp.receive.name"),
				str("grp.receive.desc"));
		grpReceive.addIODef(def("analogalpha.in",	18,			input,	null)); 
		defs.addIOGroup(grpReceive);

		EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(
				str("grp.transmit.name"),
				str("grp.transmit.desc"));
		grpTransmit.addIODef(def("analogalpha.out",	4,			null,	output)); 
		defs.addIOGroup(grpTransmit);

		EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(
				str("grp.params.name"),
				str("grp.params.desc"));
		grpParams.addIODef(def("analogalpha.init",				1, init, init));
		grpParams.addIODef(def("initmode",						1, initMode, initMode));
		grpParams.addIODef(def("analogalpha.valto",				1, valTo, valTo));
		grpParams.addIODef(def("analogalpha.valfrom",			1, valFrom, valFrom));
		defs.addIOGroup(grpParams);
	}
	
	public String getDevTypeName() { return str("analogalpha.name"); }
	public String getDevTypeShortName() { return str("analogalpha.sname"); }
	
	public void onAnalog(HndUI handler, double value) 
	{
		// When the value is clamped the handler is set to null before setAnalog is called.
		if (value < 0.0) { value = 0.0; handler = null; }
		else if (value > 100.0) { value = 100.0; handler = null; }
		output.set(new Double(fromPercent(value)));
		setAnalog(handler, value);
	}	
	
	private double toPercent(double value)
	{
		// Taking min and max lets valFrom exceed valTo without inverting the scale.
		double min = Math.min(valFrom.getValue(), valTo.getValue());
		double max = Math.max(valFrom.getValue(), valTo.getValue());
		if (value < min) value = min;
		else if (value > max) value = max;
		double delta = max - min;
		
		// A range narrower than 0.00001 would divide by near zero, so the midpoint 50 is returned;
		// with 0..255, value 51 gives 51/255*100 = 20.
		if (delta <= 0.00001) return 50.0;
		else return (value - min)/delta*100.0;	
	}
	
	private double fromPercent(double perc)
	{
		double min = Math.min(valFrom.getValue(), valTo.getValue());
		double max = Math.max(valFrom.getValue(), valTo.getValue());
		if (perc < 0.0) perc = 0.0;
		else if (perc > 100.0) perc = 100.0; 	
		// Inverse of toPercent: with 0..255, 20 percent gives 0 + 255*0.2 = 51.
		return (min + ((max-min)*(perc/100.0)));
	}	

	public Class getComponentClass() { return ButAnalogAlphanumeric.class; }
}
