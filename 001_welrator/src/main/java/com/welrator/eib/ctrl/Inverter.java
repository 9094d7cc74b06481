package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;

/**
 * Блок инвертор
 * 
 * Работает как обычный Amp, только с усилением -1.0
 * 
 * типовой набор входов:
 * - вход
 * - выход
 *
 */
public class Inverter extends Amp {
	
	/**
	 * A gain of -1.0 turns the output into the negated input.
	 */
	public Inverter(){
		super(-1.0);
	}
	
	/**
	 * Same as Amp but with only one input and one output, under the "inv" resource keys.
	 */
	protected void populateIoDefs(EibVirtualDevice.IODefs defs){
		EibVirtualDevice.IOGroup grp;

		grp = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
		grp.addIODef(def("inv.in", 2, input, null));
		defs.addIOGroup(grp);

		grp = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
		grp.addIODef(def("inv.out", 4, null, output));
		defs.addIOGroup(grp);
	}

	public String getDevTypeName() {	
		return str("inv.name");
	}
}
