/*
 * A console client that connects to a registry at the host in args[0] or the local host, looks up
 * the object bound as "RmiUIFactory", and prints its two push delays. It then walks every
 * component id the factory reports and prints each component's type and name. Each component gets
 * the one TestUIFactory instance as its handler, and is driven through init, handler registration,
 * show and destroy. The handler setters and getters print each call, so the console traces what
 * the components call back. The registry client is shut down in finally whenever the connection
 * was made.
 */
package com.welrator.pprmi.spi;

import com.welrator.eib.ObjId;
import com.welrator.eib.ui.ButDimmer;
import com.welrator.eib.ui.ButDimmerBarIncDec;
import com.welrator.eib.ui.Hnd2State;
import com.welrator.eib.ui.HndAnalog;
import com.welrator.eib.ui.HndDate;
import com.welrator.eib.ui.HndState;
import com.welrator.eib.ui.HndText;
import com.welrator.eib.ui.HndTime;
import com.welrator.eib.ui.HndUI;
import com.welrator.eib.ui.UIComponent;
import com.welrator.eib.ui.UIFactoryIface;
import com.welrator.pprmi.PpRmiFactory;
import com.welrator.tp.comp.Logger;

import java.net.InetAddress;
import java.util.Calendar;

public class TestUIFactory implements HndUI, HndText, HndState, Hnd2State, HndAnalog, HndDate, HndTime {
	protected static Logger log = Logger.getLogger(TestUIFactory.class);
	
	/**
	 * args[0], optional: the address of the registry, by default the local host by name.
	 */
	public static void main(String[] args) {
		// This single instance is the handler for every component, so all components read and
		// write the same text, state, analog, date and time fields.
		TestUIFactory test = new TestUIFactory();
		
		// Declared outside the try so that finally can reach it; it stays null if connectRegistry
		// throws, and then shutdown is skipped.
		PpRmiClient remoteRegistry = null;
		try {
			remoteRegistry = (PpRmiClient)PpRmiFactory.connectRegistry(-1,
					args.length > 0 ? InetAddress.getByName(args[0]) : InetAddress.getLocalHost());
			
			UIFactoryIface uiFactory = (UIFactoryIface)remoteRegistry.lookup("RmiUIFactory");
			// Returning here still runs the finally block, so the registry connection is closed.
			if (uiFactory == null) {
				System.out.println("Unable to get 'RmiUIFactory'!");
				return;
			}
			
			System.out.println("WE ARE CONNECTED!");
			
			System.out.println("LongPushDelay=" + uiFactory.getLongPushDelay());
			System.out.println("UltraLongPushDelay=" + uiFactory.getUltraLongPushDelay());
			
			ObjId[] ids = uiFactory.getUIComponentIds();
			for (int i=0; i<ids.length; i++) {
				UIComponent uic = uiFactory.getUIComponent(ids[i]);
				if (uic != null) {
					System.out.println(ids[i] + " " + uic.getDevTypeName() + "[" + uic.getDevName() + "]");
					
					uic.onInit(test);
					uic.addHndText(test);
					// Handlers for a specific type are added only after an instanceof check, so
					// the cast cannot fail.
					if (uic instanceof ButDimmer)
						((ButDimmer)uic).addHndState(test);
					// onAnalog is passed 50.0, which equals the handler's default analogValue.
					if (uic instanceof ButDimmerBarIncDec) {
						((ButDimmerBarIncDec)uic).addHndAnalog(test);
						((ButDimmerBarIncDec)uic).onAnalog(test, 50.0d);
					}
					// Each component is shown and then destroyed at once, before the next id is
					// handled.
					uic.onShow(test);
					uic.onDestroy(test);
				} else {
					// A null component is reported and skipped, and the loop goes on with the next
					// id.
					System.out.println(ids[i] + " not connected!");
				}
			}
		} catch (Exception e) {
			// Any exception ends the whole loop, so components after the failing one are never
			// visited.
			e.printStackTrace();
		} finally {
			if (remoteRegistry != null)
				remoteRegistry.shutdown();
		}
	}
	
	
	
	/**
	 * Starts as an empty string, so getDynamicText never returns null before the first set.
	 */
	String text = "";
	@Override
	public void setDynamicText(String text) {
		this.text = text;
	}

	@Override
	public String getDynamicText() {
		return text;
	}

	/**
	 * Stays -1 until a component calls setState.
	 */
	int state = -1;
	@Override
	public void setState(int state) {
		System.out.println("setState( " + state + " )");
		this.state = state;
	}

	@Override
	public int getState() {
		System.out.println("getState()=" + state);
		return state;
	}

	
	/**
	 * The defaults give a 0 to 100 range with the value at its midpoint, 50.
	 */
	double analogMin = 0.0d, analogMax = 100.0d, analogValue = 50.0d;
	@Override
	public void setAnalog(double min, double max, double value) {
		System.out.println("setAnalog( " + min + ", " + max + ", " + value + " )");
		this.analogMin = min;
		this.analogMax = max;
		this.analogValue = value;
	}
	@Override
	public void setAnalog(double value) {
		System.out.println("setAnalog( " + value + " )");
		this.analogValue = value;
	}
	@Override
	public double getAnalog() {
		System.out.println("getAnalog()=" + analogValue);
		return this.analogValue;
	}
	@Override
	public double getAnalogMin() {
		System.out.println("getAnalogMin()=" + analogMin);
		return this.analogMin;
	}
	@Override
	public double getAnalogMax() {
		System.out.println("getAnalogMax()=" + analogMax);
		return this.analogMax;
	}

	
	/**
	 * Both stay null until set, and their getters return null until then.
	 */
	Calendar date = null;
	Calendar time;
	@Override
	public void setDate(Calendar date) {
		System.out.println("setDate( " + date + " )");
		this.date = date;
	}
	@Override
	public  Calendar getDate() {
		System.out.println("getDate()=" + date);
		return date;
	}

	@Override
	public void setTime(Calendar time) {
		System.out.println("setTime( " + time + " )");
		this.time = time;
	}
	@Override
	public Calendar getTime() {
		System.out.println("getTime()=" + time);
		return time;
	}
}
