/*
 * Multiplies each numeric value on its input by the coefficient parameter and sends the product to
 * its output. The input stores the value before computing, and the IO groups are built from
 * "amp.*" resource keys.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

public class Amp extends CtrlComponentImpl {
	protected static final Logger log = Logger.getLogger(Amp.class);

	private VarDouble coef = new VarDouble(this, 1.0);

	protected class Input extends VarDoubleHelper {
		Input(EibVirtualDevice _vdev) {
			// The stored input value starts as NaN until data arrives.
			super(_vdev, Double.NaN);
		}

		protected void onData(long hint, double data) {
			setValue(hint, data);
			process(data);
		}
	}

	protected Input input = new Input(this);
	protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this);

	public Amp() {
	}

	/**
	 * Sets the coefficient with hint -1; e.g. new Amp(2.0) turns input 3.5 into 7.0.
	 */
	public Amp(double _coef) {
		coef.setValue(-1, _coef);
	}


	public EibVirtualConsumer getInput() {
		return input;
	}

	public com.welrator.eib.EibVirtualProducer getOutput() {
		return output;
	}

	/**
	 * The primitive argument is boxed at the call and replaced by the scaled value before
	 * output.set.
	 */
	private void process(Double out) {
		out = new Double(coef.getValue() * out.doubleValue());
		output.set(out);
	}


	protected void populateIoDefs(IODefs defs) {
		// RECEIVE
		IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));

		grpReceive.addIODef(def("amp.in", 2, input, null));
		defs.addIOGroup(grpReceive);

		// TRANSMIT
		IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));

		grpTransmit.addIODef(def("amp.out", 4, null, output));
		defs.addIOGroup(grpTransmit);

		// PARAMS
		IOGroup grpParams = new IOGroup(str("grp.params.name"), str("grp.params.desc"));
		grpParams.addIODef(def("amp.coef", 1, coef, coef));
		defs.addIOGroup(grpParams);
	}

	public String getDevTypeName() {
		return str("amp.name");
	}
}
