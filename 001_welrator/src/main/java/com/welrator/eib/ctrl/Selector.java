/*
 * Passes on the value of one chosen input. Each numbered input keeps its last value and forwards
 * it to the output only while its 1-based index equals the select value. When sendOnSelect is set,
 * a valid select value also sends the newly selected input's stored value at once. Event 1 resets
 * the selection to init, and onLoad sets the input count, forcing the inputs and definitions to be
 * rebuilt.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;

public
class Selector extends CtrlComponentImpl
{
	protected static final Logger log = Logger.getLogger(Selector.class);

	protected
	class Input extends VarHelper
	{
		int index;
		Input(int _index, EibVirtualDevice _vdev)
		{
			super(VarDef.ANY, _vdev);
			index = _index;
		}
		
		protected void onData(long hint, Object data)
		{
			set(hint, data);
			/*check if selected*/
			if( index == select.getValue() )
				output.set(hint, data);
		}
	}

	protected int inputs = 2;
	protected Input[] in = null;
	protected VarIntegerHelper select = new VarIntegerHelper(this, false)
	{
		protected void onData(long hint, int data)
		{
			// Out-of-range selections are ignored: with 3 inputs, a select of 0 or 4 leaves the
			// choice unchanged.
			if( (data <= 0) || (data > inputs) ) return;
			setValue(data);
			if( sendOnSelect.getValue() )
			{
				// Inputs are 1-based, so selection 2 reads in[1]; a null stored value sends
				// nothing.
				Object inobj = in[data-1].get();
				if( inobj == null ) return;
				output.set(hint, inobj);
			}
		}
	};
	protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this, false);
	
	protected VarInteger init = new VarInteger(this, 1/*first input*/);
	
	protected VarBoolean sendOnSelect = new VarBoolean(this, false);
	
	protected void populateIoDefs(IODefs defs)
	{
		if( in == null )
			in = new Input[inputs];
		for( int i = 0; i < inputs; i++ )
			in[i] = new Input(i+1, this);
		
		IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
		for( int i = 0; i < inputs; i++ )
			grpReceive.addIODef(new IODef(/*ID*/str("sel.in.id")+Integer.toString(i+1),
			  							  /*name*/str("sel.in.name")+Integer.toString(i+1),
			  							  /*short name*/str("sel.in.sname")+Integer.toString(i+1),
			  							  /*descr*/str("sel.in.desc"),
			  							  /*type*/2,
			  							  /*rectrans*/in[i], null));
		grpReceive.addIODef(def("sel.sel", 2, select, null));
		defs.addIOGroup(grpReceive);
		
		IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
		grpTransmit.addIODef(def("sel.out", 4, null, output));
		defs.addIOGroup(grpTransmit);
	
		IOGroup grpParams = new IOGroup(str("grp.params.name"), str("grp.params.desc"));
		// Built from the current input count, so the init parameter follows count changes made by
		// onLoad.
		init.setOutDef(new VarDef(2, new Integer(1), new Integer(inputs)));
		grpParams.addIODef(def("sel.selinit", 1, init, init));
		grpParams.addIODef(def("sel.sendonsel", 1, sendOnSelect, sendOnSelect));
		defs.addIOGroup(grpParams);
	}
	
	public String getDevTypeName()
	{
		return str("sel.name")+Integer.toString(inputs);
	}

	public void onCtrl(int event, Object data)
	{
		super.onCtrl(event, data);
		switch(event)
		{
		case 1 :
			select.setValue(init.getValue());
			break;
		}
	}

	public synchronized void onLoad(HashMap/*String,Object*/ storage)
	{
		Object obj = storage.get("inputs");
		int ins = 2;
		if( obj instanceof Number )
			ins = ((Number)obj).intValue();
		// Example: a stored 1 becomes 2, 40 becomes 16, and a missing entry gives 2.
		if( ins < 2 ) ins = 2;
		else if( ins > 16 ) ins = 16;
		if( inputs != ins )
		{
			in = null;
			resetDefinitions();
			inputs = ins;
		}
	}
	
	public void onSave(HashMap/*String,Object*/ storage)
	{
		storage.put("inputs", new Integer(inputs));
	}
}
