/*
 * Polls one bus device, addressed by area, line and device number, on a background thread and
 * publishes whether it answered, whether its system state reports running, and the bus voltage it
 * read. onCtrl resets the outputs, registers the block for idle calls and tracks whether the bus
 * connection is up. onIdle, called repeatedly, starts a CheckTask when the check input has gone
 * true or the chosen interval has elapsed. lastCheckTime, forceCheck and checkTask are shared by
 * the idle caller, the input handler and the worker thread, and a new task starts only while
 * checkTask is null.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDevice;
import com.welrator.eib.Project;
import com.welrator.eibbus.DeviceConnection;
import com.welrator.eibbus.EibAddr;
import com.welrator.tp.comp.Logger;

import java.io.IOException;

/**
 * Блок проверки физического устройства шины по его аппаратному адресу.
 * 
 * Периодически (или по команде на входе проверки) подключается к устройству и
 * передает на выходы его доступность, признак работы программы и напряжение
 * шины EIB.
 */
public class DeviceBlock extends AbstractDevice implements CtrlComponent {

	protected static final Logger log = Logger.getLogger(DeviceBlock.class);
	
	protected VarBooleanHelper check = new VarBooleanHelper(this,false) {

		protected void onData(long hint, boolean data) {
			
			setValue(hint,data);
			
			// Only a true value requests a check; false is stored but changes nothing else.
			// Setting lastCheckTime to -1 also makes the periodic test due at once.
			if(data){
				lastCheckTime = -1;
				forceCheck = true;
			}
		}

	};
	protected VarBoolean state = new VarBoolean(this,false);
	protected VarBoolean running = new VarBoolean(this,false);
	protected VarDouble eibVoltage = new VarDouble(this);
	
	protected VarInteger devArea = new VarInteger(this,0,15,1);
	protected VarInteger devLine = new VarInteger(this,0,15,1);
	protected VarInteger devDevice = new VarInteger(this,0,255,1);

	protected VarInteger checkInterval = new VarInteger(this,
			new String[]{
					str("disabled"),
					str("1min"),
					str("3min"),
					str("15min"),
					str("1h"),
					str("6h"),
					str("1day")				
			}, 
			0);   //Период проверки на неисправности
	
	/**
	 * Indexed by checkInterval's value, so the order must match the seven labels above. Index 0
	 * yields -1, which onIdle treats as no periodic check.
	 */
	private static final long[] checkIntervalMillis = new long[]{
		-1,
		60000,
		180000,
		15*60000,
		60*60000,
		6*60*60000,
		24*60*60000
	}; 
	
	private long getCheckInterval(){
		return checkIntervalMillis[checkInterval.getValue()]; 
	}
	
	
	private EibVirtualDevice.IODefs defs = null;
	
	/**
	 * Built once and cached in defs. The address and interval entries bind the same variable as
	 * both input and output.
	 */
	protected EibVirtualDevice.IODefs getDefinitions() {
		
		if(defs!=null)return defs;
		
		defs = new EibVirtualDevice.IODefs(this);
		EibVirtualDevice.IOGroup grp;

		grp = new EibVirtualDevice.IOGroup(str("grp.receive.name"), str("grp.receive.desc"));

		grp.addIODef(def("device.check", 2, check, null));
		
		defs.addIOGroup(grp);

		grp = new EibVirtualDevice.IOGroup(str("grp.transmit.name"), str("grp.transmit.desc"));

		grp.addIODef(def("device.state", 4, null, state));
		grp.addIODef(def("device.run", 4, null, running));
		grp.addIODef(def("device.eibv", 4, null, eibVoltage));

		defs.addIOGroup(grp);

		grp = new EibVirtualDevice.IOGroup(str("grp.eibhwaddr.name"), str("grp.eibhwaddr.desc"));
	
		grp.addIODef(def("device.area", 1, devArea, devArea));
		grp.addIODef(def("device.line", 1, devLine, devLine));
		grp.addIODef(def("device.device", 1, devDevice, devDevice));

		defs.addIOGroup(grp);
		
		grp = new EibVirtualDevice.IOGroup(str("grp.params.name"), str("grp.params.desc"));		
		
		grp.addIODef(def("device.interval", 1, checkInterval, checkInterval));

		defs.addIOGroup(grp);

		return defs;
	}

	public String getDevTypeName() {	
		return str("device.name");
	}

	private long lastCheckTime = -1;
	private boolean eibBusUp = false;
	
	protected void onCtrl(int event, Object data) {
		
		switch (event) {
			// Clears the outputs, with voltage set to NaN, and passes the block to the Project
			// given as data so that onIdle gets called.
			case 1:{
				state.setValue(false);
				running.setValue(false);
				eibVoltage.setValue(Double.NaN);
				((Project) data).registerIdle(this);
			}
			break;
		
			case 10:{
				
				log.debug("EibCon is UP!");
				
				long ci=getCheckInterval();
				
				// Example for the 1min interval: the random bound is 10000 + 6000 = 16000.
				// lastCheckTime becomes now - 60000 + r, so onIdle's test now - lastCheckTime > ci
				// first passes about r ms later, between 0 and 16 s.
				if(ci>0){
					long now = System.currentTimeMillis();
					java.util.Random rnd = new java.util.Random(now);
					
					// первая проверка со случайной задержкой
					lastCheckTime = now-ci+rnd.nextInt(10000+(int)(ci/10));
				}
				
				eibBusUp = true;
				
			}
			break;
			
			case 11:{
				
				log.debug("EibCon is DOWN!");
				
				// Clearing eibBusUp makes onIdle skip every check until event 10 sets it again.
				eibBusUp = false;
				
				state.setValue(false);
				running.setValue(false);
				eibVoltage.setValue(Double.NaN);
				
			}
			break;
		}
		
	}

	protected class CheckTask implements Runnable{
		public void run() {
			
			log.debug("CheckTask STARTED!");
			
			Project prj = getProject();
			
			if(prj==null){
				
				state.setValue(false);
				running.setValue(false);
				eibVoltage.setValue(Double.NaN);
				
				checkTask = null;
				return;
			}
			
			EibAddr addr = new EibAddr(false,devArea.getValue(),devLine.getValue(),devDevice.getValue());
			
			DeviceConnection con = null;
			
			try {
				
				con=prj.connectToDevice(addr,false);
				
				// state goes true as soon as connectToDevice returns. The later state and voltage
				// reads can still throw and reset it.
				state.setValue(true);
				
				int s=con.getSystemState();
				
				if (log.isDebugEnabled()) log.debug("CheckTask systemState=0x" + Integer.toHexString(s));
				
				// Bits 0x41 take precedence. For example, s = 0x29 has bit 0x01 set, so running is
				// false despite 0x28; s = 0x08 gives true; s = 0 gives false.
				if( (s&0x41)!=0 ){
					running.setValue(false);
				}else if( (s&0x28)!=0 ){
					running.setValue(true);
				}else{
					running.setValue(false);
				}
				
				double adc=con.readEibBusVoltage(4);
				
				if (log.isDebugEnabled()) log.debug("CheckTask EIB Voltage="+adc);
				
				eibVoltage.setValue(adc);
				
			} catch (IOException ex) {
				
				// An IOException from connecting, reading the state or reading the voltage resets
				// all three outputs.
				log.debug("CheckTask Error connecting to eib device!",ex);
				
				state.setValue(false);
				running.setValue(false);
				eibVoltage.setValue(Double.NaN);
			}
			finally{
				
				if(con!=null)
					con.close();
				
				con = null;
			}
			
			// Clearing checkTask last lets onIdle start the next check. The prj==null path clears
			// it as well.
			checkTask = null;
		}
	}
	
	private boolean forceCheck = false;
	private CheckTask checkTask = null;
	
	/**
	 * Every path returns true.
	 */
	public boolean onIdle() {

		if(!eibBusUp)return true;
		
		long now = System.currentTimeMillis();
		
		// While a check runs, each idle call pushes lastCheckTime forward and clears forceCheck.
		// The next periodic check therefore counts from the task's end, and a request made during
		// a running check is dropped.
		if(checkTask!=null){
			//resetting
			forceCheck = false;
			lastCheckTime = now;
			
			return true;
		}
		
		if(forceCheck){
			
			checkTask = new CheckTask();
			lastCheckTime = now;
			forceCheck = false;
			
			// The device I/O runs on its own thread, so this idle call returns without waiting for
			// it.
			new Thread(checkTask).start();
			
			return true;
		}
		
		long ci=getCheckInterval();
		if(ci<=0)return true;
		
		if(now - lastCheckTime > ci){
			
			checkTask = new CheckTask();
			lastCheckTime = now;
			
			new Thread(checkTask).start();
			
			return true;
		}
		
		return true;
	}
	

}
