/*
 * Routes each input value to the one output chosen by a 1-based selector. The output count, 2 to
 * 16, is loaded, clamped and saved the same way as in SplitBlock. Control event 1 sets the
 * selector from the init parameter, and the select input changes it afterwards.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;

public class SwitchBlock extends CtrlComponentImpl {
	
	protected static final Logger log = Logger.getLogger(SwitchBlock.class);
	
	protected int outputs = 2;
	protected ProducerHelper[] out = null;
	
	protected VarIntegerHelper select = new VarIntegerHelper(this, false) {
		@Override
		protected void onData(long hint, int data) {
			// A value outside 1..outputs is dropped and the previous selection kept; with 3
			// outputs, 2 selects out[1] and 4 is ignored. When sendOnSelect is true, the input's
			// current value is resent at once to the newly selected output, unless that value is
			// null.
			if (data <= 0 || data > outputs)
				return;
			setValue(data);
			if (sendOnSelect.getValue()) {
				Object inobj = in.get();
				if (inobj != null) {
					out[data - 1].set(hint, inobj);
				}
			}
		}
	};
	
	protected VarHelper in = new VarHelper(VarDef.ANY, this, false) {
		@Override
		protected void onData(long hint, Object data) {
			set(hint, data);
			// An out-of-range selection forwards nothing, although the value has already been
			// passed to the input's own set.
			int index = select.getValue();
			if (index <= 0 || index > outputs)
				return;
			out[index - 1].set(hint, data);
		}
	};
	
	protected VarInteger init = new VarInteger(this, 1);
	protected VarBoolean sendOnSelect = new VarBoolean(this, false);

	@Override
	protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
		
		if (out == null) {
			out = new ProducerHelper[outputs];
		}
		for (int i = 0; i < outputs; i++) {
			out[i] = new ProducerHelper(VarDef.ANY, this, false);
		}

		EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
		grpReceive.addIODef(def("switch.in", 2, in, null));
		grpReceive.addIODef(def("switch.sel", 2, select, null));
		defs.addIOGroup(grpReceive);
		
		EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
		for (int i = 0; i < outputs; ++i) {
			grpTransmit.addIODef(new EibVirtualDevice.IODef(
		    		str("switch.out.id") + Integer.toString(i + 1),
		    		str("switch.out.name") + Integer.toString(i + 1),
		    		str("switch.out.sname") + Integer.toString(i + 1),
		    		str("switch.out.desc"),
		    		4,
		    		null,
		    		out[i]
		    ));
		}
		defs.addIOGroup(grpTransmit);
		
		EibVirtualDevice.IOGroup grpParams = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));
		// Limits the init parameter's range to 1..outputs; this is rebuilt each time the
		// definitions are populated, so it follows the current count.
		init.setOutDef(new VarDef(2, new Integer(1), new Integer(outputs)));
		grpParams.addIODef(def("switch.selinit", 1, init, init));
		grpParams.addIODef(def("switch.sendonsel", 1, sendOnSelect, sendOnSelect));
		defs.addIOGroup(grpParams);
	}
	
	@Override
	public String getDevTypeName() {
		return str("switch.name") + Integer.toString(outputs);
	}

	@Override
	public void onCtrl(int event, Object data) {
		super.onCtrl(event, data);
		switch (event) {
		case 1:
			// After the superclass has handled the event, event 1 resets the selection to the init
			// value.
			select.setValue(init.getValue());
			break;
		}
	}

	@Override
	public synchronized void onLoad(HashMap storage) {
		int outs = 2;
		Object obj = storage.get("outputs");
		if (obj instanceof Number)
			outs = ((Number)obj).intValue();
		if (outs < 2)
			outs = 2;
		else if (outs > 16)
			outs = 16;
		if (outputs != outs) {
			out = null;
			resetDefinitions();
			outputs = outs;
		}
	}

	@Override
	public void onSave(HashMap storage) {
		storage.put("outputs", new Integer(outputs));
	}
	
}
