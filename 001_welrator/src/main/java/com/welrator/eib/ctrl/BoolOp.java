/*
 * Base for boolean gates with 2 to 16 inputs and one output. Each input stores the value it
 * receives, marks itself valid and calls the subclass process, which decides what to send. The
 * input count is persisted through onLoad and onSave, and IO defs are built from "boolop.*"
 * resource keys numbered from 1.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;

public abstract class BoolOp extends CtrlComponentImpl {
	protected static final Logger log = Logger.getLogger(BoolOp.class);


	protected class Input extends VarBooleanHelper {
		/**
		 * Stays false until the first value arrives, letting process tell unseen inputs from false
		 * ones.
		 */
		protected boolean validData = false;

		Input(EibVirtualDevice _vdev) {
			super(_vdev);
		}

		protected void onData(long hint, boolean data) {
			setValue(hint, data);
			validData = true;
			process(hint);
		}

		protected boolean getDataValid() {
			return validData;
		}

		protected void setDataValid(boolean valid) {
			validData = valid;
		}

		protected boolean isDataValid() {
			return validData;
		}
	}


	protected int inputs = 2;
	protected Input[] in = null;
	protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this, false);

	/**
	 * Allocates the array only when it is null but creates fresh Input objects on every call;
	 * input ids, names and short names get suffixes "1" up to inputs.
	 */
	protected void populateIoDefs(IODefs defs) {
		if (in == null)
			in = new Input[inputs];

		for (int i = 0; i < inputs; i++)
			in[i] = new Input(this);

		// RECEIVE
		IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));

		for (int i = 0; i < inputs; i++)
			grpReceive.addIODef(new IODef(str("boolop.in.id") + Integer.toString(i + 1),
					str("boolop.in.name") + Integer.toString(i + 1), str("boolop.in.sname")
							+ Integer.toString(i + 1), str("boolop.in.desc"),
					18, in[i], null));

		defs.addIOGroup(grpReceive);

		// TRANSMIT
		IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));

		grpTransmit.addIODef(new IODef(str("boolop.out.id"), str("boolop.out.name"),
				str("boolop.out.sname"), str("boolop.out.desc"), 4, null, output));

		defs.addIOGroup(grpTransmit);
	}

	public abstract String getDevTypeName();


	protected abstract void process(long hint);

	/**
	 * A missing or non-numeric count means 2, and values are clamped to 2..16, e.g. 20 becomes 16.
	 * A changed count clears the input array and resets the definitions.
	 */
	public synchronized void onLoad(HashMap storage) {
		// load: inputs
		Object obj = storage.get("inputs");
		int ins = 2;
		if (obj instanceof Number)
			ins = ((Number) obj).intValue();
		if (ins < 2)
			ins = 2;
		else if (ins > 16)
			ins = 16;

		if (inputs != ins) {
			in = null;
			resetDefinitions();
			inputs = ins;
		}
	}

	public synchronized void onSave(HashMap storage) {
		// save: inputs
		storage.put("inputs", new Integer(inputs));
	}
}
