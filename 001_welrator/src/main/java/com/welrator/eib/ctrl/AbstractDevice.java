/*
 * Base for virtual devices: it looks up localized text in a shared resource bundle, passes every
 * IO-definition lookup to the IODefs a subclass returns from getDefinitions, and builds a display
 * name from the device type and id. Control events enter through onCtrl(hint, event, data). That
 * method drops hints it has already seen, runs the subclass hook and then forwards the event to
 * every producer and consumer in the definitions. Project, id and name are plain settable state,
 * and the load, save and init hooks do nothing unless a subclass overrides them.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualConsumer;
import com.welrator.eib.EibVirtualConsumerEx;
import com.welrator.eib.EibVirtualDeviceEx;
import com.welrator.eib.EibVirtualProducer;
import com.welrator.eib.ObjId;
import com.welrator.eib.Project;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public abstract class AbstractDevice implements EibVirtualDeviceEx {
	protected static final Logger log = Logger.getLogger(AbstractDevice.class);
	protected String name = "no-name";
	protected ObjId id = null;
	protected Project project = null;


	protected static ResourceBundle getResourcesS() {
		return ResourceBundle.getBundle("com.welrator.eib.ctrl.Resources");
	}

	/**
	 * A missing key, or a value that is not a string, is logged and comes back wrapped in braces,
	 * e.g. "{amp.name}". Callers therefore always get a string instead of an exception.
	 */
	protected static String strS(String key) {
		try {
			return getResourcesS().getString(key);
		} catch (MissingResourceException mre) {
			log.error("Key='" + key + "' is missing in resource bundle!");
		} catch (ClassCastException cce) {
			log.error("Key='' cannot be casted to String!", cce);
		}
		return "{" + key + "}";
	}


	protected ResourceBundle getResources() {
		return getResourcesS();
	}

	/**
	 * Uses the same fallback as strS but reads through getResources, so a subclass that overrides
	 * it keeps the "{key}" placeholder on failure.
	 */
	protected String str(String key) {
		try {
			return getResources().getString(key);
		} catch (MissingResourceException mre) {
			log.error("Key='" + key + "' is missing in resource bundle!");
		} catch (ClassCastException cce) {
			log.error("Key='' cannot be casted to String!", cce);
		}
		return "{" + key + "}";
	}


	/**
	 * Builds an IODef from four keys that share one prefix: def("amp.in", ...) reads amp.in.id,
	 * amp.in.name, amp.in.sname and amp.in.desc.
	 */
	protected IODef def(String key, int flags, EibVirtualConsumerEx consumer,
			EibVirtualProducer producer) {
		return new IODef(str(key + ".id"), str(key + ".name"), str(key
				+ ".sname"), str(key + ".desc"), flags, consumer, producer);
	}


	protected abstract IODefs getDefinitions();

	public abstract String getDevTypeName();

	public String getDevTypeShortName() {
		return getDevTypeName();
	}

	/**
	 * A name still equal to the "no-name" default, in any case, is replaced by the short type
	 * name, a dash and the absolute id value. For example, type "Accumulator" with id -42 gives
	 * "Accumulator-42". Without an id the default is returned.
	 */
	public String getDevName() {
		if (name != null && !"no-name".equalsIgnoreCase(name))
			return name;
		if (getId() == null)
			return "no-name";
		return getDevTypeShortName() + '-'
				+ Integer.toString(Math.abs(getId().getValue()));
	}

	public void setDevName(String newName) {
		name = newName;
	}

	public int getIOGroupsCount() {
		return getDefinitions().getIOGroupsCount();
	}

	public java.util.Iterator getIOGroupsIterator() {
		return getDefinitions().getIOGroupsIterator();
	}

	public com.welrator.eib.EibVirtualDevice.IOGroup getIOGroup(int index) {
		return getDefinitions().getIOGroup(index);
	}

	public java.util.Iterator getIODefsIterator() {
		return getDefinitions().getIODefsIterator();
	}

	public int getIODefsCount() {
		return getDefinitions().getIODefsCount();
	}

	public com.welrator.eib.EibVirtualDevice.IODef getIODef(String name) {
		return getDefinitions().getIODef(name);
	}

	public com.welrator.eib.EibVirtualDevice.IODef getIODef(int index) {
		return getDefinitions().getIODef(index);
	}

	public EibVirtualProducer getProducer(String name) {
		return getDefinitions().getProducer(name);
	}

	public EibVirtualConsumer getConsumer(String name) {
		return getDefinitions().getConsumer(name);
	}

	public EibVirtualProducer getProducer(int index) {
		return getDefinitions().getProducer(index);
	}

	public EibVirtualConsumer getConsumer(int index) {
		return getDefinitions().getConsumer(index);
	}

	/**
	 * Highest control hint accepted so far; starting at -1 lets a first hint of 0 through.
	 */
	private transient long prevEventHint = -1;

	/**
	 * Hints must rise: an event whose hint is not greater than the last accepted one is dropped,
	 * so delivering the same hint twice runs the handlers once. Only the check and update hold the
	 * lock; the subclass hook and the forwarding to each def's producer and consumer run outside
	 * it.
	 */
	public void onCtrl(long hint, int event, Object data) {
		synchronized (this) {
			if (hint <= prevEventHint)
				return;
			prevEventHint = hint;
		}

		onCtrl(event, data);

		for (Iterator iter = getIODefsIterator(); iter.hasNext();) {
			IODef def = (IODef) iter.next();
			if (def.isProducer())
				def.getProducer().onCtrl(hint, event, data);
			if (def.isConsumer())
				def.getConsumer().onCtrl(hint, event, data);
		}
	}

	public boolean onIdle() {
		return false;
	}

	protected abstract void onCtrl(int event, Object data);

	public ObjId getId() {
		return id;
	}

	public void setId(ObjId newId) {
		id = newId;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}


	/**
	 * False whenever no project has been set.
	 */
	public boolean isProjectRunning() {
		if (project != null)
			return project.isRunning();
		return false;
	}


	public void onLoad(HashMap storage) {
		// Do nothing by default
	}


	public void onSave(HashMap storage) {
		// Do nothing by default
	}

	public void onInit() {
		// Do nothing by default
	}
}
