/*
 * Drives a three-state toggle. A StateVar holds the index 0..2, setState mirrors it on the UI, and
 * the output sends the object held in the matching varStateN parameter. The index can change from
 * UI clicks, from writes to the state I/O, or from the input, which maps an incoming object back
 * to an index by matching it against the three parameter values. Each change path shows the new
 * state first, then sends the mapped value, then stores the index.
 */
package com.welrator.eib.ui.spi;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.VarDef;
import com.welrator.eib.ctrl.ComparatorHelper;
import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarIntegerHelper;
import com.welrator.eib.ctrl.VarObject;
import com.welrator.eib.ui.But3State;
import com.welrator.eib.ui.Hnd3State;
import com.welrator.eib.ui.HndUI;
import com.welrator.tp.comp.Logger;

import java.util.Properties;

public class But3StateImpl extends UIComponentImpl implements But3State 
{
	protected static final Logger log = Logger.getLogger(But3StateImpl.class);
	
	protected ProducerHelper output = new ProducerHelper(VarDef.ANY, this);
	/**
	 * Values sent for states 0, 1 and 2 and matched on the input; the defaults equal the index, so
	 * out sends Integer 1 for state 1 until reconfigured.
	 */
	protected VarObject varState0 = new VarObject(this, new Integer(0));	
	protected VarObject varState1 = new VarObject(this, new Integer(1));
	protected VarObject varState2 = new VarObject(this, new Integer(2));
	
	private class StateVar extends VarIntegerHelper
	{
		StateVar(EibVirtualDevice _vdev, int init) 
		{
			super(_vdev, new String [] { "State0", "State1", "State2" }, init);
		}
		protected void onData(long hint, int data) 
		{
			// Data outside 0..2 takes the default branch and returns before setValue, so the
			// stored index and the output both stay unchanged.
			switch (data)
			{
				case 0: But3StateImpl.this.setState(0); output.set(But3StateImpl.this.varState0.getData());	break;
				case 1: But3StateImpl.this.setState(1); output.set(But3StateImpl.this.varState1.getData());	break;
				case 2: But3StateImpl.this.setState(2); output.set(But3StateImpl.this.varState2.getData());	break;
				default:return;
			}
			setValue(hint, data);
		}		
	}
	
	protected StateVar state = new StateVar(this, 0);
		
	private class Input extends ConsumerHelper 
	{
		Input(EibVirtualDevice _vdev) { super(_vdev); }
		protected void onData(long hint, Object data) 
		{
			// Checked in index order with the first match winning, so two parameters holding equal
			// values resolve to the lower index; data matching none is dropped.
			if (ComparatorHelper.equals(data, But3StateImpl.this.varState0.getData()))
				But3StateImpl.this.state.onData(hint, 0);
			else if (ComparatorHelper.equals(data, But3StateImpl.this.varState1.getData()))
				But3StateImpl.this.state.onData(hint, 1);
			else if (ComparatorHelper.equals(data, But3StateImpl.this.varState2.getData()))
				But3StateImpl.this.state.onData(hint, 2);
		}
		public VarDef getInDef() { return VarDef.ANY; }
	}
	
	protected Input input = new Input(this); 
	
	public But3StateImpl() {this(null);}
	public But3StateImpl(Properties initProperties) {super(initProperties);}
	
	public void onInit(HndUI handler)
	{
		super.onInit(handler);
		// Pushes the stored index to the display once the base setup has run, so the UI starts in
		// the same state as the variable.
		setState(state.getValue());
	}
	
	protected void populateIoDefs(EibVirtualDevice.IODefs defs) 
	{
		defs.addIODef(new EibVirtualDevice.IODef("in",        "In",        "In",        6,   input,  null));
		defs.addIODef(new EibVirtualDevice.IODef("out",        "Out",        "Out",        6,   null,  output));
		// State and the value parameters are passed as both consumer and producer, while in and
		// out each have one side null.
		defs.addIODef(new EibVirtualDevice.IODef("state",        "State",        "State",        7,   state,  state));
		defs.addIODef(new EibVirtualDevice.IODef("state0var",      "State0Var",   "State0Var", 1,   varState0,  varState0));
		defs.addIODef(new EibVirtualDevice.IODef("state1var",      "State1Var",   "State1Var",   1,   varState1,  varState1));
		defs.addIODef(new EibVirtualDevice.IODef("state2var",      "State2Var",   "State2Var",   1,   varState2,  varState2));
	}
	
	public String getDevTypeName() { return "Toggle3State"; }
	public String getDevTypeShortName() { return "Toggle3S"; }
	
	public void onClick(HndUI handler)
	{
		// Cycles 0 to 1 to 2 and back to 0.
		switch (state.getValue())
		{
			case 0:
				setState(1);
				output.set(varState1.getData());
				state.setValue(1);
				break;
			case 1:
				setState(2);
				output.set(varState2.getData());
				state.setValue(2);
				break;
			case 2:
				setState(0);
				output.set(varState0.getData());
				state.setValue(0);
				break;
		}
	}
	
	public void onClickUp(HndUI handler)
	{
		// Steps up without wrapping: at 2 no case matches and the click does nothing.
		switch (state.getValue())
		{
			case 0:
				setState(1);
				output.set(varState1.getData());
				state.setValue(1);
				break;
			case 1:
				setState(2);
				output.set(varState2.getData());
				state.setValue(2);
				break;
		}
	}
	
	public void onClickDown(HndUI handler)
	{
		// Steps down without wrapping: at 0 no case matches.
		switch (state.getValue())
		{
			case 1:
				setState(0);
				output.set(varState0.getData());
				state.setValue(0);
				break;
			case 2:
				setState(1);
				output.set(varState1.getData());
				state.setValue(1);
				break;
		}
	}
	public void onLongClick(HndUI handler)        {}
	public void onUltraLongClick(HndUI handler) {}

	public void addHndState(Hnd3State handler)
	{
		super.addHndState(handler);
	}

	public Class getComponentClass() { return But3State.class; }
}
