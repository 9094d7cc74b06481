/*
 * Drives a set of loads at random. Once started, each idle callback that comes more than 3000 ms
 * after the last one picks one load uniformly and sends its on or off value, chosen by a coin
 * flip, to that load's output. Start and Stop flip the shared running flag under the object's lock
 * and publish it on state. Changing NumLoads grows the load list and drops the cached definitions
 * so that getDefinitions rebuilds them. Idle callbacks begin only after event 1 registers the
 * device with the project passed as data.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.Project;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.Vector;

public class Random extends AbstractDevice implements CtrlComponent
{
	protected static final Logger log = Logger.getLogger(Random.class);
	
	public Random()
	{
		// Field initializers run before this body, so numLoads already holds its default of 1 here
		// and the call creates load L1.
		syncNumLoads();
	}
	
	protected Start start = new Start(this);
	protected 
	class Start extends VarBooleanHelper
	{
		Start(EibVirtualDevice _vdev)
		{
			super(_vdev, false);
		}
		/**
		 * Writing false to Start also stops the device, because startRandom(false) hands over to
		 * stopRandom(true).
		 */
		protected void onData(long hint, boolean data)
		{
			setValue(hint, data);
			startRandom(data);
		}
	}

	protected Stop stop = new Stop(this);
	protected
	class Stop extends VarBooleanHelper
	{
		Stop(EibVirtualDevice _vdev)
		{
			super(_vdev, false);
		}
		protected void onData(long hint, boolean data)
		{
			setValue(hint, data);
			stopRandom(data);
		}
	}
	
	protected NumLoads numLoads = new NumLoads(this);
	protected
	class NumLoads extends VarIntegerHelper
	{
		Random random;
		NumLoads(Random _random)
		{
			super(_random, 1);
			random = _random;
		}
		protected void onData(long hint, int data)
		{
			// Zero and negative counts are dropped without being stored.
			if( data <= 0 ) return;
			setValue(hint, data);
			syncNumLoads();
		}
	}

	protected VarBoolean state = new VarBoolean(this, false);
	
	protected class Load
	{
		Random random;
		
		private VarString name = null;
		private ProducerHelper output = null;
		private VarBoolean enabled = null;
		private VarDouble onValue = null;
		private VarDouble offValue = null;
		
		Load(Random _random, String _name)
		{
			random = _random;
			name = new VarString(random, _name);
			output = new ProducerHelper(VarDef.ANY, random, false);
			enabled = new VarBoolean(random, true);
			onValue = new VarDouble(random, 255.0);
			offValue = new VarDouble(random, 0.0);
		}
		
		public String getName()
		{
			return name.getValue();
		}

		public boolean getEnabled()
		{
			return enabled.getValue();
		}
		public void setEnabled(boolean e)
		{
			enabled.setValue(e);
		}
		
		public String toString()
		{
			return "RndLoad[ name='"+name.getValue()+"' onValue="+onValue.getValue()+" offValue="+offValue.getValue()+" ]";
		}
	}
	/**
	 * Loads are only ever added, so after NumLoads drops from 3 to 2 the list still holds L3. Code
	 * that uses the list bounds its loops by the current count.
	 */
	protected Vector loads = new Vector();
	
	protected int getNumLoads()
	{
		return numLoads.getValue();
	}
	protected Load getLoad(int index)
	{
		return (Load)loads.get(index);
	}
	/**
	 * Case-insensitive search over the first getNumLoads() entries; returns null when no name
	 * matches.
	 */
	protected Load getLoad(String name)
	{
		int nl = getNumLoads();
		for( int i = 0; i < nl; i++ )
		{
			Load load = getLoad(i);
			if( name.equalsIgnoreCase(load.getName()) )
				return load;
		}
		return null;
	}
	
	/**
	 * -1 never equals a valid count, so the first call always runs. Later calls with an unchanged
	 * count return at once without touching defs.
	 */
	private transient int syncLoads = -1;
	private synchronized void syncNumLoads()
	{
		int l = numLoads.getValue();
		if( syncLoads == l ) return;
		syncLoads = l;
		defs = null;
		while( loads.size() < l )
		{
			// Names follow the list size, so growing from 1 to 3 loads adds L2 and L3.
			String name = "L"+Integer.toString(loads.size()+1);
			loads.add(new Load(this, name));
		}
	}
	
	public void startRandom()
	{
		startRandom(true);
	}
	public void stopRandom()
	{
		stopRandom(true);
	}
	protected boolean running = false;
	public synchronized boolean isRandomRunning()
	{
		return running;
	}
	protected void startRandom(boolean start)
	{
		if( ! start )
		{
			stopRandom(true);
			return;
		}
		// Test and set happen together under the lock, so only the call that actually changes
		// running publishes state.
		synchronized(this)
		{
			if( running ) return;
			running = true;
		}
		state.setValue(true);
	}
	protected void stopRandom(boolean stop)
	{
		if( ! stop ) return;
		synchronized(this)
		{
			if( ! running ) return;
			running = false;
		}
		state.setValue(false);
	}
	
	private java.util.Random randomGen = new java.util.Random(System.currentTimeMillis());
	protected void processRandom()
	{
		if( ! running ) return;
		int nl = Math.min(numLoads.getValue(), loads.size());
		if( nl <= 0 ) return;
		Load load = (Load)loads.get(randomGen.nextInt(nl));
		// A disabled load makes this round a no-op; no other load is tried until the next round.
		if( ! load.getEnabled() ) return;
		if( randomGen.nextBoolean() ) load.output.set(load.onValue.getData());
		else load.output.set(load.offValue.getData());
	}
	
	private IODefs defs = null;
	protected synchronized IODefs getDefinitions()
	{
		// Sync first so that a changed load count clears defs before the null check below.
		syncNumLoads();
		if( defs == null )
		{
			// Four fixed entries plus five per load: with three loads this yields 19 definitions,
			// with IDs up to L3offvalue.
			defs = new IODefs(this);
			defs.addIODef(new IODef("start", "Start", "Start", 6, start, null/*receive only*/));
			defs.addIODef(new IODef("stop", "Stop", "Stop", 6, stop, null/*receive only*/));
			defs.addIODef(new IODef("state", "State", "State", 6, null/*transmit only*/, state));
			defs.addIODef(new IODef("numloads", "NumLoads", "NumLoads", 9, numLoads, numLoads));
			int l = numLoads.getValue();
			for( int i = 0; i < l /*numLoads*/; i++ )
			{
				Load load = (Load)loads.get(i);
				String prefix = "L"+Integer.toString(i+1);
				defs.addIODef(new IODef(prefix+"name", prefix+"-Name", prefix+"-Name", 1, load.name, load.name));
				defs.addIODef(new IODef(prefix+"out", prefix+"-Out", prefix+"-Out", 6, null/*transmit only*/, load.output));
				defs.addIODef(new IODef(prefix+"enable", prefix+"-Enable", prefix+"-Enable", 3, load.enabled, load.enabled));
				defs.addIODef(new IODef(prefix+"onvalue", prefix+"-OnValue", prefix+"-OnValue", 1, load.onValue, load.onValue));
				defs.addIODef(new IODef(prefix+"offvalue", prefix+"-OffValue", prefix+"-OffValue", 1, load.offValue, load.offValue));
			}
		}
		return defs;
	}
	
	public String getDevTypeName()
	{
		return "Random";
	}
	
	protected long prevRandomTime = -1;
	protected void onCtrl(int event, Object data)
	{
		switch(event)
		{
		case 1 :
			((Project)data).registerIdle(this);
			break;
		case 2 :
			stopRandom(true);
			break;
		}
	}
	
	public boolean onIdle()
	{
		if( running )
		{
			long now = System.currentTimeMillis();
			long delta = (now - prevRandomTime);
			// prevRandomTime starts at -1, so the first idle call after start fires at once. After
			// that a round runs at most once per 3000 ms, however often idle is called.
			if( delta > 3000L )
			{
				prevRandomTime = now;
				processRandom();
			}
		}
		return true;
	}
}
