/*
 * Runs a BACnet/IP device that publishes the project's load definitions as BACnet objects. start()
 * creates the device, gives it identity properties and an event listener, and builds one bridge
 * object per eligible LoadDef. It then initializes the device and, after that, each bridge. stop()
 * terminates the bridges before the device. The lifecycle methods are synchronized, and the
 * running flag turns a repeated start or stop into a no-op.
 */
package com.welrator.bacnet;

import com.serotonin.bacnet4j.LocalDevice;
import com.serotonin.bacnet4j.npdu.ip.IpNetwork;
import com.serotonin.bacnet4j.transport.Transport;
import com.serotonin.bacnet4j.type.enumerated.PropertyIdentifier;
import com.serotonin.bacnet4j.type.primitive.CharacterString;
import com.welrator.eib.LoadDef;
import com.welrator.eib.Project;

import java.util.Iterator;
import java.util.LinkedList;

public class BacNetServer {
	protected final Project prj;
	
	protected volatile boolean running = false;
	protected LocalDevice device = null;
	protected final LinkedList<LD2BACnetObject> ld2bac = new LinkedList<>();
	
	public BacNetServer(Project prj) {
		this.prj = prj;
	}
	
	public boolean isRunning() {
		return running;
	}
	
	public synchronized void start() {
		if(running) return;
		running = true;
		// running is already true at this point, so a disabled project or a device id of zero or
		// less still counts as started; stop() must run before start() can try again.
		if(!prj.getBacNetServerEnabled()) return;
		if(prj.getBacNetDeviceId() <= 0) return;
		try {
			// Broadcasts to all hosts on UDP port 47808, the standard BACnet/IP port.
			final IpNetwork network = new IpNetwork("255.255.255.255", 47808);
			final Transport transport = new Transport(network);
			device = new LocalDevice(prj.getBacNetDeviceId(), transport);
			try {
				device.getConfiguration().setProperty(PropertyIdentifier.vendorName, new CharacterString("Sample Vendor Co."));
				device.getConfiguration().setProperty(PropertyIdentifier.objectName, new CharacterString("BACnet - HA gateway"));
				device.getConfiguration().setProperty(PropertyIdentifier.modelName, new CharacterString("Sample Vendor Home Automation Controller"));
			} catch(Throwable t) { t.printStackTrace(System.err); }
			device.getEventHandler().addListener(new BACnetObjectExtProcessor());
			Iterator<LoadDef> iter = prj.getLoadDefs();
			while (iter.hasNext()) {
				LoadDef ld = iter.next();
				// Only loads with a positive object number and BACnet not disabled are published;
				// make may still return null, and such loads are skipped.
				if(ld.getBacNetObjectNumber() <= 0) continue;
				if(ld.isBacNetDisabled()) continue;
				LD2BACnetObject obj = LD2BACnetObject.make(device, ld);
				if(obj == null) continue;
				ld2bac.add(obj);
			}
			try {
				device.initialize();
			} catch(Throwable t) {
				t.printStackTrace(System.err);
				// No object is tied to a device that never came up; stop() still terminates it.
				ld2bac.clear();
				return;
			}
			for(LD2BACnetObject obj : ld2bac) obj.initialize();
		} catch(Throwable t) { t.printStackTrace(System.err); }
	}

	public synchronized void stop() {
		if(!running) return;
		running = false;
		try {
			for(LD2BACnetObject obj : ld2bac) obj.terminate();
			ld2bac.clear();
			try {
				device.terminate();
			} catch(Throwable t) { t.printStackTrace(System.err); }
		} catch(Throwable t) { t.printStackTrace(System.err); }
	}

	public synchronized void restart() {
		stop();
		start();
	}

}
