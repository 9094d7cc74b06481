/*
 * Forwards whatever arrives on any of 2 to 16 inputs unchanged to a single output. populateIoDefs
 * creates the inputs and their IO entries. onLoad restores the input count and, when it changes,
 * clears the input array and calls resetDefinitions.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;

/**
 * логическое объединение разных шин: данные с любого входа передаются на выход
 */
public class JoinBlock extends CtrlComponentImpl {

	protected static final Logger log = Logger.getLogger(JoinBlock.class);
	
	protected class Input extends VarHelper{
		int index;
		Input(int _index, EibVirtualDevice _vdev){
			super(VarDef.ANY,_vdev);
			index = _index;
		}
		/**
		 * The same data and hint pass straight to the output, so the output holds the latest value
		 * from any input.
		 */
		protected void onData(long hint, Object data){
			set(hint,data);
			output.set(hint,data);
		}
	}
	
	protected int inputs = 2;
	protected Input[] in = null;
	protected ProducerHelper output = new ProducerHelper(VarDef.ANY,this,false);
	
	protected void populateIoDefs(EibVirtualDevice.IODefs defs){
		
		// in is non-null only when it was built for the current count, because onLoad nulls it on
		// every change. The loop then fills all slots.
		if( in==null ) in = new Input[inputs];

		for(int i=0;i<inputs;i++){
			in[i] = new Input(i+1,this);
		}

		EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup( str("grp.receive.name"), str("grp.receive.desc") );
		for(int i=0;i<inputs;i++){
			grpReceive.addIODef(new EibVirtualDevice.IODef(str("join.in.id")+Integer.toString(i+0x1), 
					str("join.in.name")+Integer.toString(i+0x1), 
					str("join.in.sname")+Integer.toString(i+0x1), 
					str("join.in.desc"),
					2, in[i], null));
		}
		defs.addIOGroup(grpReceive);

		EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup( str("grp.transmit.name"), str("grp.transmit.desc") );
		grpTransmit.addIODef(def("join.out", 4, null, output));
		defs.addIOGroup(grpTransmit);

	}

	public String getDevTypeName() {	
		return str("join.name")+Integer.toString(inputs);
	}
	
	public synchronized void onLoad(HashMap storage) {
		
		Object obj = storage.get("inputs");
		
		int ins =2;
		
		if(obj instanceof Number){
			ins = ((Number)obj).intValue();
		}
		
		// Missing or non-numeric storage gives 2, and values outside 2..16 are clamped, so 1
		// becomes 2.
		if(ins<2)ins=2;
		else if(ins>16)ins=16;
		
		if(inputs!=ins){

			in = null;
			resetDefinitions();

			inputs = ins;
		}

	}
	
	public void onSave(HashMap storage) {
		storage.put("inputs",new Integer(inputs));
	}

	
}
