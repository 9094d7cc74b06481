/*
 * Copies each value from the single input to a configurable number of outputs, between 2 and 16.
 * onLoad reads the count from storage; when it changes, onLoad discards the outputs and resets the
 * definitions so populateIoDefs rebuilds them at the new size. onSave writes the count back.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;

public class SplitBlock extends CtrlComponentImpl {
	
	protected static final Logger log = Logger.getLogger(SplitBlock.class);
	
	protected int outputs = 2;
	protected ProducerHelper[] out = null;
	
    /**
     * The value is first passed to the input's own set, then forwarded with the same hint to every
     * output in index order.
     */
    protected VarHelper in = new VarHelper(VarDef.ANY, this, false) {
        @Override
        protected void onData(long hint, Object data) {
        	set(hint, data);
			for (int i = 0; i < outputs; i++) {
				out[i].set(hint, data);
			}
        }
    };
	
	@Override
	protected void populateIoDefs(EibVirtualDevice.IODefs defs) {
		// The array is allocated only when null, which onLoad ensures after a count change, so its
		// length matches outputs; every slot still gets a fresh producer here.
		if (out == null) {
			out = new ProducerHelper[outputs];
		}
		for (int i = 0; i < outputs; i++) {
			out[i] = new ProducerHelper(VarDef.ANY, this, false);
		}

		EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
		grpReceive.addIODef(def("split.in", 2, in, null));
		defs.addIOGroup(grpReceive);
		
		EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
		for (int i = 0; i < outputs; ++i) {
			grpTransmit.addIODef(new EibVirtualDevice.IODef(
		    		str("split.out.id") + Integer.toString(i + 1),
		    		str("split.out.name") + Integer.toString(i + 1),
		    		str("split.out.sname") + Integer.toString(i + 1),
		    		str("split.out.desc"),
		    		4,
		    		null,
		    		out[i]
		    ));
		}
		defs.addIOGroup(grpTransmit);
	}
	
	@Override
	public String getDevTypeName() {
		return str("split.name") + Integer.toString(outputs);
	}

	@Override
	public synchronized void onLoad(HashMap storage) {
		// A missing or non-numeric value gives 2; numbers are clamped, so 1 becomes 2 and 20
		// becomes 16.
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
