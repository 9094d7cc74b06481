/*
 * Keeps a configurable number of value slots, where each input stores the last value it received.
 * A true on the save input writes all inputs to the project's persistent storage and copies them
 * to the outputs. Event 1 reads the stored slots back into both inputs and outputs. Both save and
 * load are deferred through idle handlers that count down idle cycles before working. They index
 * the arrays that populateIoDefs creates, and onLoad sets the slot count, dropping those arrays
 * and the definitions when the count changes.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.CtrlIface;
import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.PersistentStorage;
import com.welrator.eib.Project;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.io.Serializable;
import java.util.HashMap;

public
class SaveBlock extends CtrlComponentImpl
{
	protected static final Logger log = Logger.getLogger(SaveBlock.class);

	protected static class Input extends VarHelper
	{
		Input(EibVirtualDevice _vdev, Object initValue)
		{
			super(VarDef.ANY, _vdev, initValue, false);
		}
		protected void onData(long hint, Object data)
		{
			set(hint, data);
		}
	}
	
	protected static class Output extends VarHelper
	{
		Output(EibVirtualDevice _vdev, Object initValue)
		{
			super(VarDef.ANY, _vdev, initValue, false);
		}
		protected void onData(long hint, Object data)
		{
			set(hint, data);
		}
	}

	/**
	 * onLoad replaces this default with a stored count clamped to 1..16.
	 */
	protected int slots = 2;
	protected Input[] inputs = null;
	protected Output[] outputs = null;
	protected VarBooleanHelper save = new VarBooleanHelper(this, false)
	{
		protected void onData(long hint, boolean data)
		{
			if( data == true )
				saveDelayed(2);
		}
	};
	
	protected void populateIoDefs(IODefs defs)
	{
		if( inputs == null )
		{
			// The arrays are made once per slot count, and each slot starts holding its 1-based
			// number, so slot 1 starts at 1.
			inputs = new Input[slots];
			for( int i = 0; i < slots; i++ )
				inputs[i] = new Input(this, new Integer(i+1));
		}
		if( outputs == null )
		{
			outputs = new Output[slots];
			for( int i = 0; i < slots; i++ )
				outputs[i] = new Output(this, new Integer(i+1));
		}
		
		IOGroup grpReceive = new IOGroup(str("grp.receive.name"), str("grp.receive.desc"));
		for( int i = 0; i < slots/*inputs*/; i++ )
			grpReceive.addIODef(new IODef(/*ID*/str("save.in.id")+Integer.toString(i+1),
										  /*name*/str("save.in.name")+Integer.toString(i+1),
										  /*short name*/str("save.in.sname")+Integer.toString(i+1),
										  /*descr*/str("save.in.desc"),
										  /*type*/2,
										  /*rectrans*/inputs[i], null));
		grpReceive.addIODef(def("save.save", 2, save, null));
		defs.addIOGroup(grpReceive);
		
		IOGroup grpTransmit = new IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));
		for( int i = 0; i < slots/*outputs*/; i++ )
			grpTransmit.addIODef(new IODef(/*ID*/str("save.out.id")+Integer.toString(i+1),
					  							/*name*/str("save.out.name")+Integer.toString(i+1),
					  							/*short name*/str("save.out.sname")+Integer.toString(i+1),
					  							/*descr*/str("save.out.desc"),
					  							/*type*/4,
					  							/*rectrans*/null, outputs[i]));
		defs.addIOGroup(grpTransmit);

		IOGroup grpParams = new IOGroup(str("grp.params.name"), str("grp.params.desc"));
		// Each output is listed as both the receiving and the transmitting side of its parameter
		// entry.
		for( int i = 0; i < slots/*outputs*/; i++ )
			grpParams.addIODef(new IODef(/*ID*/str("save.var.id")+Integer.toString(i+1),
												/*name*/str("save.var.name")+Integer.toString(i+1),
												/*short name*/str("save.var.sname")+Integer.toString(i+1),
												/*descr*/str("save.var.desc"),
												/*type*/1,
												/*rectrans*/outputs[i], outputs[i]));
		defs.addIOGroup(grpParams);
	}
	
	public String getDevTypeName()
	{
		return str("save.name")+Integer.toString(slots);
	}
	
	public void onCtrl(int event, Object data)
	{
		super.onCtrl(event, data);
		switch(event)
		{
		case 1 :
			loadDelayed(2);
			break;
		}
	}
	
	private class DelayedSaver implements CtrlIface
	{
		int delayIdleCycles = 0;

		public void onCtrl(long hint, int event, Object data)
		{}
		
		public boolean onIdle()
		{
			// Because of the post-decrement, a delay of 2 runs save on the third idle call (2, 1,
			// 0), which then returns false.
			if( delayIdleCycles-- <= 0 )
			{
				save();
				return false;
			}
			return true;
		}
		
		public Project getProject()
		{
			return SaveBlock.this.getProject();
		}
	}
	/**
	 * One saver is reused, so a second save request arriving before it fires resets its countdown.
	 */
	private transient DelayedSaver saver = new DelayedSaver();
	private void saveDelayed(int delayIdleCycles)
	{
		Project prj = getProject();
		// Without a project no save is scheduled, and the request is lost.
		if( prj != null )
		{
			saver.delayIdleCycles = delayIdleCycles;
			prj.registerIdle(saver);
		}
	}

	private class DelayedLoader implements CtrlIface
	{
		int delayIdleCycles = 0;

		public void onCtrl(long hint, int event, Object data)
		{}
		
		public boolean onIdle()
		{
			if( delayIdleCycles-- <= 0 )
			{
				load();
				return false;
			}
			return true;
		}
		
		public Project getProject()
		{
			return SaveBlock.this.getProject();
		}
	}
	private transient DelayedLoader loader = new DelayedLoader();
	private void loadDelayed(int delayIdleCycles)
	{
		Project prj = getProject();
		if( prj != null )
		{
			loader.delayIdleCycles = delayIdleCycles;
			prj.registerIdle(loader);
		}
	}

	private void save()
	{
		PersistentStorage pst = getProject();
		if( pst == null )
		{
			log.error("Unable to save data to persistent storage, because PersistentStorage interface is null!");
			return;
		}
		for( int i = 0; i < slots; i++ )
		{
			Object data = inputs[i].getData();
			String slot = "slot"+Integer.toString(i+1);
			// Null counts as storable and is written. Non-serializable values are only logged, yet
			// they are still copied to the output below.
			if( (data != null) && ! (data instanceof Serializable) )
				log.error("Unable to save "+slot+" because data is not compatible with Serializable! data="+data);
			else pst.storageSet(getId(), slot, (Serializable)data);
			outputs[i].setData(data);
		}
		pst.storageFlush(10000L);
	}

	private void load()
	{
		PersistentStorage pst = getProject();
		if( pst == null )
		{
			log.error("Unable to load data from persistent storage, because PersistentStorage interface is null!");
			return;
		}
		for( int i = 0; i < slots; i++ )
		{
			String slot = "slot"+Integer.toString(i+1);
			// The keys slot1 to slotN under this device's id match the ones save writes.
			Object data = pst.storageGet(getId(), slot);
			// A null read means nothing is stored for the slot. The input then keeps its value and
			// the output re-sends its current data.
			if( data != null )
			{
				inputs[i].setData(data);
				outputs[i].setData(data);
			}
			else outputs[i].setData(outputs[i].getData()/*retain the old data*/);
		}
	}
	
	public synchronized void onLoad(HashMap/*String,Object*/ storage)
	{
		Object obj = storage.get("slots");
		int ins = 2;
		if( obj instanceof Number )
			ins = ((Number)obj).intValue();
		// Example: a stored 20 becomes 16, 0 becomes 1, and a missing or non-numeric entry gives
		// 2.
		if( ins < 1 ) ins = 1;
		else if( ins > 16 ) ins = 16;
		if( slots != ins )
		{
			// Nulling the arrays makes populateIoDefs build new ones sized for the new count.
			inputs = null;
			outputs = null;
			resetDefinitions();
			slots = ins;
		}
	}
	
	public void onSave(HashMap/*String,Object*/ storage)
	{
		storage.put("slots", new Integer(slots));
	}
}
