/*
 * Turns arrival of data on any of 2 to 16 inputs into an output carrying that input's 1-based
 * number. The input count is loaded from storage. Changing it discards the input array and cached
 * definitions, so getDefinitions rebuilds both for the new count.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;

/**
 * Событийный блок: при получении данных на любой вход передает на выход
 * порядковый номер этого входа.
 */
public class EventBlock extends AbstractDevice implements CtrlComponent {

	protected static final Logger log = Logger.getLogger(EventBlock.class);
	
	protected class Input extends VarHelper{
		int index;
		Input(int _index, EibVirtualDevice _vdev){
			super(VarDef.ANY,_vdev);
			index = _index;
		}
		/**
		 * The received value is stored and then the output is set to this input's number. For
		 * example, data on the third input sends Integer 3.
		 */
		protected void onData(long hint, Object data){
			set(hint,data);
			output.set(hint,new Integer(index));
		}
	}
	
	protected int inputs = 2;
	protected Input[] in = null;
	protected ProducerHelper output = new ProducerHelper(VarDef.ANY,this,false);
	
	private EibVirtualDevice.IODefs defs = null;
	
	protected EibVirtualDevice.IODefs getDefinitions() {
		if( defs!=null ) return defs;

		// Runs only when defs is null. The loop replaces every Input, so in.length always equals
		// inputs once built.
		if( in==null ) in = new Input[inputs];

		for(int i=0;i<inputs;i++){
			in[i] = new Input(i+1,this);
		}

		defs = new EibVirtualDevice.IODefs(this);
		EibVirtualDevice.IOGroup grpReceive = new EibVirtualDevice.IOGroup( str("grp.receive.name"), str("grp.receive.desc") );
		for(int i=0;i<inputs;i++){
			grpReceive.addIODef(new EibVirtualDevice.IODef(str("event.in.id")+Integer.toString(i+0x1), 
					str("event.in.name")+Integer.toString(i+0x1), 
					str("event.in.sname")+Integer.toString(i+0x1), 
					str("event.in.desc"),
					2, in[i], null));
		}
		defs.addIOGroup(grpReceive);

		EibVirtualDevice.IOGroup grpTransmit = new EibVirtualDevice.IOGroup( str("grp.transmit.name"), str("grp.transmit.desc") );
		grpTransmit.addIODef(def("event.out", 4, null, output));
		defs.addIOGroup(grpTransmit);

		return defs;
	}

	public String getDevTypeName() {	
		return str("event.name")+Integer.toString(inputs);
	}
	

	protected void onCtrl(int event, Object data){
		//do nothing...
	}
	
	/**
	 * Returns false, unlike DeviceBlock, which returns true.
	 */
	public boolean onIdle(){
		return false;
	}
	
	public synchronized void onLoad(HashMap storage) {
		
		Object obj = storage.get("inputs");
		
		int ins =2;
		
		if(obj instanceof Number){
			ins = ((Number)obj).intValue();
		}
		
		// Missing or non-numeric storage gives 2. A stored 0 becomes 2 and 20 becomes 16.
		if(ins<2)ins=2;
		else if(ins>16)ins=16;
		
		// Nulls are set only when the count actually changes, so reloading the same count keeps
		// the existing inputs and definitions.
		if(inputs!=ins){

			in = null;
			defs = null;

			inputs = ins;
		}

	}
	
	public void onSave(HashMap storage) {
		storage.put("inputs",new Integer(inputs));
	}

	
}
