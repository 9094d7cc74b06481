/* Stand-in for BACnet4J 3.x (not served by Maven Central): no network I/O, only what com.welrator.bacnet calls. */
package com.serotonin.bacnet4j.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.serotonin.bacnet4j.obj.BACnetObject;
import com.serotonin.bacnet4j.type.constructed.PropertyValue;

/** Passes a device's events on to its listeners; a listener that throws is told by listenerException. */
public class DeviceEventHandler {
	private final List<DeviceEventListener> listeners = new CopyOnWriteArrayList<>();

	public void addListener(DeviceEventListener l) {
		listeners.add(l);
	}

	/** A write is allowed only when every listener allows it. */
	public boolean checkAllowPropertyWrite(BACnetObject obj, PropertyValue pv) {
		for (DeviceEventListener l : listeners) {
			try {
				if (!l.allowPropertyWrite(obj, pv))
					return false;
			} catch (Throwable t) {
				l.listenerException(t);
			}
		}
		return true;
	}

	public void propertyWritten(BACnetObject obj, PropertyValue pv) {
		for (DeviceEventListener l : listeners) {
			try {
				l.propertyWritten(obj, pv);
			} catch (Throwable t) {
				l.listenerException(t);
			}
		}
	}
}
