/*
 * Represents one group address at the bottom of a main/mid/sub group hierarchy, and acts as both a
 * virtual producer and a virtual consumer of bus data. Bus telegrams arriving through onWrite and
 * onReadResponse are coerced to the configured type, stored as lastData, pushed to attached
 * consumers through a lazily built ProducerPeer, and forwarded to linked device objects. Data from
 * attached producers flows the other way through ConsumerPeer into onData, which writes it to the
 * bus through the Project. Changing the address unregisters and re-registers it with the Project,
 * and the setters fire notify codes 1 to 4 for name, description, address and type.
 */
package com.welrator.eib;

import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.EibDataFactory;
import com.welrator.eibbus.data.EibDataRaw;
import com.welrator.eibbus.data.EibType;
import com.welrator.eibbus.data.EibTypeDef;
import com.welrator.tp.comp.Logger;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class SubGroup extends EibObj implements EibVirtualProducer, EibVirtualConsumerEx, EibVirtualDevice, RtLogSrc {

	/**
	 * Rebuilds a group with a known id; the constructors without an id take a fresh one from
	 * ObjId.genId(). postInit always runs after every field has been set.
	 */
	public SubGroup(int id, String name, String descr, int addr) {
		super(new ObjId(id));
		this.name = name;
		this.descr = descr;
		this.addr = addr;
		postInit();
	}

	public SubGroup(String name, String descr, int addr) {
		super(ObjId.genId());
		this.name = name;
		this.descr = descr;
		this.addr = addr;
		postInit();
	}

	/**
	 * The type goes through setEibType, so varDef is cleared and notify(4) fires before postInit
	 * runs.
	 */
	public SubGroup(int id, String name, String descr, int addr, EibType _eibType) {
		super(new ObjId(id));
		this.name = name;
		this.descr = descr;
		this.addr = addr;
		setEibType(_eibType);
		postInit();
	}

	public SubGroup(String name, String descr, int addr, EibType _eibType) {
		super(ObjId.genId());
		this.name = name;
		this.descr = descr;
		this.addr = addr;
		setEibType(_eibType);
		postInit();
	}

	/**
	 * Returns null, so this group reports no child containers.
	 */
	protected EibContainer[] getContainers() {
		return null;
	}

	/**
	 * Prints the full group address when both parent levels exist and the bare addr otherwise. The
	 * type part appears only once a raw type (type >= 0) has been set.
	 */
	public String toString(String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("SubGroup[ name='");
		sb.append(name);
		sb.append("' descr='");
		sb.append(descr);
		sb.append("' id=");
		sb.append(getId());
		sb.append(" addr=");
		EibAddr ea = getGroupAddress();
		if (ea != null) {
			sb.append(ea);
		} else {
			sb.append(addr);
		}
		if (type >= 0) {
			sb.append(" type=");
			sb.append(type);
			sb.append(" ");
			sb.append(getEibTypeDef());
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * A positive eibType wins, and its subtype is used only when it is >= 0. Otherwise the default
	 * type is derived from the raw type, which may still be -1.
	 */
	public EibType getEibType() {
		if (eibType > 0) {
			if (eibSubType >= 0) {
				return EibType.Helper.makeEibType(eibType, eibSubType);
			} else {
				return EibType.Helper.makeEibType(eibType);
			}
		} else {
			return EibType.Helper.makeDefaultEibTypeForRawType(type);
		}
	}

	/**
	 * A null argument resets all three type fields to -1. Clearing varDef makes getOutDef rebuild
	 * the definition from the new values.
	 */
	public synchronized void setEibType(EibType _eibType) {
		varDef = null;
		if (_eibType == null) {
			type = -1;
			eibType = -1;
			eibSubType = -1;
		} else {
			type = _eibType.getRawType();
			eibType = _eibType.getEibType();
			eibSubType = _eibType.getEibSubType();
		}
		notify(4);
	}

	public EibTypeDef getEibTypeDef() {
		EibType eibt = getEibType();
		if (eibt != null) {
			return EibTypeDef.Helper.getTypeDef(eibt);
		}
		return null;
	}

	public int getRawType() {
		return type;
	}

	/**
	 * Only the raw type changes and eibType is kept. Because getEibType prefers a positive
	 * eibType, this setter affects getEibType only while eibType <= 0.
	 */
	public void setRawType(int type) {
		varDef = null;
		this.type = type;
		notify(4);
	}

	public MainGroup getMainGroup() {
		MidGroup midGrp = getMidGroup();
		if (midGrp != null) {
			return midGrp.getMainGroup();
		}
		return null;
	}

	public MidGroup getMidGroup() {
		EibObj res = getParent();
		if (res != null && res instanceof MidGroup) {
			return (MidGroup) res;
		}
		return null;
	}

	/**
	 * Needs both a mid and a main parent and returns null otherwise, for example for a detached
	 * group. Main 1, mid 2, addr 3 gives the three-level address 1/2/3.
	 */
	public EibAddr getGroupAddress() {
		MidGroup midGrp = getMidGroup();
		if (midGrp != null) {
			MainGroup mainGrp = midGrp.getMainGroup();
			if (mainGrp != null) {
				return new EibAddr(true, mainGrp.addr, midGrp.addr, addr);
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getDescr() {
		return descr;
	}

	public int getAddr() {
		return addr;
	}

	/**
	 * Two-level form: the mid address goes in the high byte and the low byte of addr below it. For
	 * example, mid 2 and addr 3 give 0x203 = 515. Without a mid parent the raw addr is returned.
	 */
	public int getAddrGA2() {
		MidGroup midGroup = getMidGroup();
		if (midGroup != null) {
			return ((midGroup.getAddr() << 8) | (addr & 0xff));
		}
		return addr;
	}

	public void setName(String name) {
		this.name = name;
		notify(1);
	}

	public void setDescr(String descr) {
		this.descr = descr;
		notify(2);
	}

	/**
	 * Unregisters by the current full address, so it must run before addr changes. Does nothing
	 * when the group is not in a project.
	 */
	protected void unregisterAddress() {
		Project prj = getProject();
		if (prj == null) {
			return;
		}
		prj.unregisterAddress(getGroupAddress());
	}

	protected void registerAddress() {
		Project prj = getProject();
		if (prj == null) {
			return;
		}
		prj.registerAddress(getGroupAddress(), this);
	}

	/**
	 * An unchanged address returns early, so the group is never reported as a duplicate of itself.
	 * Uniqueness is checked only among the siblings in the same mid group. Registration is removed
	 * under the old address and added under the new one.
	 */
	public void setAddr(int _addr) throws EibDuplicateAddressException {
		if (addr == _addr) {
			return;
		}
		MidGroup midGroup = getMidGroup();
		if (midGroup != null) {
			if (midGroup.getSubGroupByAddr(_addr) != null) {
				throw new EibDuplicateAddressException("SubGroup address */*/" + _addr + " is duplicated!");
			}
		}
		unregisterAddress();
		addr = _addr;
		registerAddress();
		notify(3);
	}

	/**
	 * Splits a two-level value, e.g. 515 into mid 2 and sub 3. It requires a mid parent that has a
	 * main group. If the mid part is unchanged it delegates to setAddr. Otherwise it moves this
	 * group to the target mid group. When no such mid group exists, the whole unsplit value is
	 * stored and the group is handed to the main group.
	 */
	public void setAddrGA2(int _addr) throws EibDuplicateAddressException {
		int sgAddr = (_addr & 0x00ff);
		int mgAddr = (_addr >> 8);
		MidGroup midGroup = getMidGroup();
		if (midGroup.getAddr() == mgAddr) {
			setAddr(sgAddr);
			return;
		}
		MainGroup mainGroup = midGroup.getMainGroup();
		MidGroup newMidGroup = mainGroup.getMidGroup(mgAddr);
		if (newMidGroup == null) {
			midGroup.removeSubGroup(this);
			addr = _addr;
			mainGroup.addSubGroup(this);
		} else {
			if (newMidGroup.getSubGroupByAddr(sgAddr) != null) {
				throw new EibDuplicateAddressException("SubGroup address */" + mgAddr + "/" + sgAddr + " is duplicated!");
			}
			midGroup.removeSubGroup(this);
			addr = sgAddr;
			newMidGroup.addSubGroup(this);
		}
		notify(3);
	}

	public void onReadRequest() {
		if (log.isDebugEnabled()) {
			log.debug("SubGroup(" + name + ").onReadRequest");
		}
	}

	/**
	 * Raw types 0..15 are enforced on a copy, so the caller's data object is left unchanged. A
	 * typed EibType then converts the value. The same timestamp goes to the consumers and to the
	 * device objects, and a runtime log entry is written only when the producer helper reports the
	 * set as accepted.
	 */
	public void onReadResponse(EibDataRaw data) {
		Object d = data;
		if (log.isDebugEnabled()) {
			log.debug("SubGroup(" + name + ").onReadResponse=" + d);
		}
		if (type >= 0 && type <= 15) {
			if (data.getType() != type) {
				EibDataRaw raw = new EibDataRaw(data);
				raw.setType(type);
				d = raw;
			}
		}
		EibType eType = EibType.Helper.makeEibType(eibType, eibSubType);
		if (eType != null) {
			d = EibDataFactory.makeData(eType, (EibDataRaw) d);
		}
		long hint = System.currentTimeMillis();
		lastData = (EibData) d;
		if (this.getProducerHelper().set(hint, d)) {
			RtLogSrc.Util.log(getProject(), this, d);
		}

		Project prj = getProject();
		if (prj == null) {
			return;
		}
		HashMap devObjects = prj.getDeviceObjectGroups(getId());
		if (devObjects != null && !devObjects.isEmpty()) {
			Iterator iter = devObjects.values().iterator();
			while (iter != null && iter.hasNext()) {
				DeviceObject2SubGroup link = (DeviceObject2SubGroup) iter.next();
				DeviceObject devObj = link.getDeviceObject();
				if (devObj == null) {
					continue;
				}
				// The cast requires the converted data to also be an EibDataRaw.
				devObj.onReadResponse(hint, (EibDataRaw) d);
			}
		}
	}

	/**
	 * Same conversion pipeline as onReadResponse, but linked device objects receive onWrite. Here
	 * the timestamp is taken after lastData is stored.
	 */
	public void onWrite(EibDataRaw data) {
		Object d = data;
		if (log.isDebugEnabled()) {
			log.debug("SubGroup(" + name + ").onWrite=" + d);
		}
		if (type >= 0 && type <= 15) {
			if (data.getType() != type) {
				EibDataRaw raw = new EibDataRaw(data);
				raw.setType(type);
				d = raw;
			}
		}
		EibType eType = EibType.Helper.makeEibType(eibType, eibSubType);
		if (eType != null) {
			d = EibDataFactory.makeData(eType, (EibDataRaw) d);
		}
		lastData = (EibData) d;
		long hint = System.currentTimeMillis();
		if (getProducerHelper().set(hint, d)) {
			RtLogSrc.Util.log(getProject(), this, d);
		}

		Project prj = getProject();
		if (prj == null) {
			return;
		}
		HashMap devObjects = prj.getDeviceObjectGroups(getId());
		if (devObjects != null && !devObjects.isEmpty()) {
			Iterator iter = devObjects.values().iterator();
			while (iter != null && iter.hasNext()) {
				DeviceObject2SubGroup link = (DeviceObject2SubGroup) iter.next();
				DeviceObject devObj = link.getDeviceObject();
				if (devObj == null) {
					continue;
				}
				devObj.onWrite(hint, (EibDataRaw) d);
			}
		}
	}

	// Virtual Producer:

	private static class ProducerPeer extends ProducerHelper {
		/**
		 * Routes ProducerHelper callbacks for the output definition, polling and data back into
		 * the enclosing group.
		 */
		SubGroup thiz;

		ProducerPeer(SubGroup _thiz) {
			super(_thiz, null, _thiz);
			thiz = _thiz;
		}

		public VarDef getOutDef() {
			return thiz.getOutDef();
		}

		public boolean pollData() {
			return thiz.pollData();
		}

		public Object getData() {
			return thiz.getData();
		}
	}

	/**
	 * Lazily creates a single peer. Synchronization stops two threads from each building one.
	 */
	private final synchronized ProducerHelper getProducerHelper() {
		if (producer == null) {
			producer = new ProducerPeer(this);
		}
		return producer;
	}

	public EibVirtualDevice getVirtualDevice() {
		return this;
	}

	/**
	 * Checks run in order: null, untyped group, attaching to itself or its own consumer peer
	 * (loopback), then any group-to-group link, which is refused. Only a non-group consumer gets
	 * OK.
	 */
	public VarComp canAttach(EibVirtualConsumer consumer) {
		if (consumer == null) {
			return VarComp.NULL;
		}
		if (type < 0) {
			return VarComp.NO_EIBTYPE;
		}
		if (consumer != this && consumer != getConsumerHelper()) {
			if (!(consumer instanceof SubGroup) && !(consumer.getVirtualDevice() instanceof SubGroup)) {
				return VarComp.OK;
			}
			return VarComp.NOT_ALOWED;
		}
		return VarComp.LOOPBACK_DETECTED;
	}

	/**
	 * Cached until setEibType or setRawType clears it. Its type fields come from eibType and
	 * eibSubType, not from the raw type.
	 */
	public synchronized VarDef getOutDef() {
		if (varDef == null) {
			varDef = new VarDef(7, eibType, eibSubType);
		}
		return varDef;
	}

	public void addConsumer(EibVirtualConsumer _consumer) {
		getProducerHelper().addConsumer(_consumer);
	}

	public void addConsumer(EibVirtualConsumer _consumer, EibVirtualConverter _converter) {
		getProducerHelper().addConsumer(_consumer, _converter);
	}

	public void removeConsumer(EibVirtualConsumer _consumer) {
		getProducerHelper().removeConsumer(_consumer);
	}

	public boolean isConsumer(EibVirtualConsumer _consumer) {
		return getProducerHelper().isConsumer(_consumer);
	}

	public void clearConsumers() {
		getProducerHelper().clearConsumers();
	}

	transient protected long lastPoolTime = -1;
	protected static final long minPoolingInterval = 330;

	/**
	 * Allows at most one bus read request per 330 ms. A poll at 1000 ms is sent, one at 1200 ms
	 * returns false, and one at 1330 ms goes through. The timestamp moves forward even when there
	 * is no project to send the request.
	 */
	public boolean pollData() {
		long now = System.currentTimeMillis();
		// throttle read requests sent to the bus
		if (now - lastPoolTime < minPoolingInterval) {
			return false;
		}
		lastPoolTime = now;
		Project prj = getProject();
		if (prj != null) {
			return prj.readGroupDataRequest(this);
		}
		return false;
	}

	/**
	 * Returns nothing, because values reach consumers through the producer helper's set calls in
	 * the receive paths.
	 */
	public Object getData() {
		return null;
	}

	public void setData(Object data) {
		// nic nie robi;
	}

	// -----------------------------------------

	private static class ConsumerPeer extends ConsumerHelper {
		/**
		 * Sends ConsumerHelper's data callback and input definition back to the enclosing group.
		 */
		SubGroup thiz;

		ConsumerPeer(SubGroup _thiz) {
			super(_thiz, _thiz);
			thiz = _thiz;
		}

		protected void onData(long hint, Object data) {
			thiz.onData(hint, data);
		}

		public VarDef getInDef() {
			return thiz.getInDef();
		}
	}

	private final synchronized ConsumerHelper getConsumerHelper() {
		if (consumer == null) {
			consumer = new ConsumerPeer(this);
		}
		return consumer;
	}

	/**
	 * Input and output share one type definition, so whatever this group accepts matches what it
	 * emits.
	 */
	public VarDef getInDef() {
		return getOutDef();
	}

	/**
	 * Mirror of the consumer check: self or own producer peer is a loopback, and another group as
	 * producer is refused.
	 */
	public VarComp canAttach(EibVirtualProducer producer) {
		if (producer == null) {
			return VarComp.NULL;
		}
		if (type < 0) {
			return VarComp.NO_EIBTYPE;
		}
		if (producer != this && producer != getProducerHelper()) {
			if (!(producer instanceof SubGroup) && !(producer.getVirtualDevice() instanceof SubGroup)) {
				return VarComp.OK;
			}
			return VarComp.NOT_ALOWED;
		}
		return VarComp.LOOPBACK_DETECTED;
	}

	public void onAttach(EibVirtualProducer _producer) {
		getConsumerHelper().onAttach(_producer);
	}

	public void onAttach(EibVirtualProducer _producer, EibVirtualConverter _converter) {
		getConsumerHelper().onAttach(_producer, _converter);
	}

	public void onAttach(EibVirtualProducer _producer, EibVirtualConverter _converter, boolean _enablePolling) {
		getConsumerHelper().onAttach(_producer, _converter, _enablePolling);
	}

	public void onDetach(EibVirtualProducer _producer) {
		getConsumerHelper().onDetach(_producer);
	}

	public void onChange(EibVirtualProducer _producer, long hint) {
		getConsumerHelper().onChange(_producer, hint);
	}

	public void onData(EibVirtualProducer _producer, long hint, Object data) {
		getConsumerHelper().onData(_producer, hint, data);
	}

	public boolean isProducer(EibVirtualProducer _producer) {
		return getConsumerHelper().isProducer(_producer);
	}

	public boolean setConverter(EibVirtualProducer _producer, EibVirtualConverter _converter) {
		return getConsumerHelper().setConverter(_producer, _converter);
	}

	public EibVirtualConverter getConverter(EibVirtualProducer _producer) {
		return getConsumerHelper().getConverter(_producer);
	}

	public boolean getPolling(EibVirtualProducer _producer) {
		return getConsumerHelper().getPolling(_producer);
	}

	public boolean setPolling(EibVirtualProducer _producer, boolean _enablePolling) {
		return getConsumerHelper().setPolling(_producer, _enablePolling);
	}

	public void clearProducers() {
		getConsumerHelper().clearProducers();
	}

	public Iterator getAttachedProducersIterator() {
		return getConsumerHelper().getAttachedProducersIterator();
	}

	/**
	 * A typed EibType conversion takes precedence. Without one, a raw type 0..15 converts to raw
	 * data. A failed conversion (null) drops the value without any side effects.
	 */
	protected void onData(long hint, Object data) {
		EibType eType = EibType.Helper.makeEibType(eibType, eibSubType);
		if (eType != null) {
			data = EibDataFactory.makeData(eType, data);
			if (data == null) {
				return;
			}
		} else {
			if (type >= 0 && type <= 15) {
				data = EibDataFactory.makeRawData(type, data);
				if (data == null) {
					return;
				}
			}
		}
		Project prj = getProject();
		// Only EibData reaches the bus, and lastData is updated only when a project actually sends
		// the value. Untyped data is still passed on to consumers below.
		if (data instanceof EibData) {
			if (prj != null) {
				prj.writeGroupData(this, (EibData) data);
				lastData = (EibData) data;
			}
		} else {
			log.warn("Unable to send SubGroup(" + name + ").SEND=" + data + ", because data has't EIB type! Check project!");
		}
		// Cyclic producer/consumer links recurse through set until the stack overflows. The group
		// is logged with its display name and the error is rethrown.
		try {
			if (getProducerHelper().set(hint, data)) {
				RtLogSrc.Util.log(getProject(), this, data);
			}
		} catch (StackOverflowError soe) {
			log.error("Project Loopback Detected related to SubGroup: " + name + "[ " + getDisplayName() + " ]");
			throw soe;
		}
		if (prj == null) {
			return;
		}
		// Device objects receive only raw bus data.
		if (data instanceof EibDataRaw) {
			HashMap devObjects = prj.getDeviceObjectGroups(getId());
			if (devObjects == null || devObjects.isEmpty()) {
				return;
			}
			Iterator iter = devObjects.values().iterator();
			while (iter != null && iter.hasNext()) {
				DeviceObject2SubGroup link = (DeviceObject2SubGroup) iter.next();
				DeviceObject devObj = link.getDeviceObject();
				if (devObj == null) {
					continue;
				}
				devObj.onWrite(hint, (EibDataRaw) data);
			}
		}
		if (log.isDebugEnabled()) {
			log.debug("SubGroup(" + name + ").SEND=" + data);
		}
	}

	/**
	 * Producer-side control handling runs before consumer-side handling.
	 */
	public void onCtrl(long hint, int event, Object data) {
		getProducerHelper().onCtrl(hint, event, data);
		getConsumerHelper().onCtrl(hint, event, data);
	}

	/**
	 * Returns false and does no idle work.
	 */
	public boolean onIdle() {
		return false;
	}

	// -----------------------------------------
	protected transient VarDef varDef = null;
	/**
	 * Lazily created by getProducerHelper and getConsumerHelper. Transient, so they are rebuilt
	 * after deserialization.
	 */
	protected transient ProducerPeer producer = null;
	protected transient ConsumerPeer consumer = null;
	protected String name; // Nazwa definiowana przez uzytkownika
	protected String descr; // Opis grupy definiowany przez uzytkownika
	protected int addr; // adres grupy w magistrali
	/**
	 * -1 means unknown. Values 0..15 are treated as raw bus formats in the conversion paths, and
	 * canAttach refuses links while the value is below 0.
	 */
	protected int type = -1; // magistralowy format danych -1 nieznany
	protected int eibType = -1;
	protected int eibSubType = -1;

	public String getDevTypeName() {
		return "Group";
	}

	public String getDevTypeShortName() {
		return "Grp";
	}

	public String getDevName() {
		return getName();
	}

	public void setDevName(String newName) {
		setName(newName);
	}

	private transient IODefs defs = null;

	/**
	 * Built once, holding one Transmit/Receive group whose single IODef names this object as both
	 * producer and consumer.
	 */
	private final synchronized IODefs getIODefs() {
		if (defs == null) {
			defs = new IODefs(this);
			IOGroup grp = new IOGroup("Transmit/Receive", "Transmit/Receive");
			grp.addIODef(new IODef("", "", "", 38, this, this));
			defs.addIOGroup(grp);
		}
		return defs;
	}

	public int getIOGroupsCount() {
		return getIODefs().getIOGroupsCount();
	}

	public Iterator getIOGroupsIterator() {
		return getIODefs().getIOGroupsIterator();
	}

	public IOGroup getIOGroup(int index) {
		return getIODefs().getIOGroup(index);
	}

	public Iterator getIODefsIterator() {
		return getIODefs().getIODefsIterator();
	}

	public int getIODefsCount() {
		return getIODefs().getIODefsCount();
	}

	public IODef getIODef(String name) {
		return getIODefs().getIODef(name);
	}

	public IODef getIODef(int index) {
		return getIODefs().getIODef(index);
	}

	public EibVirtualProducer getProducer(String name) {
		return getIODefs().getProducer(name);
	}

	public EibVirtualConsumer getConsumer(String name) {
		return getIODefs().getConsumer(name);
	}

	public EibVirtualProducer getProducer(int index) {
		return getIODefs().getProducer(index);
	}

	public EibVirtualConsumer getConsumer(int index) {
		return getIODefs().getConsumer(index);
	}

	/**
	 * In two-level mode main 1, mid 2, addr 3 render as "1/515 name", and otherwise as "1/2/3
	 * name". A missing level is shown as "x".
	 */
	public String getDisplayName() {
		MainGroup maing = getMainGroup();
		MidGroup midg = getMidGroup();
		if (maing != null && midg != null) {
			if (EibAddr.getGA2Mode()) {
				return Integer.toString(maing.addr) + "/" + Integer.toString((midg.addr << 8) | (addr & 0xff)) + " " + name;
			} else {
				return Integer.toString(maing.addr) + "/" + Integer.toString(midg.addr) + "/" + Integer.toString(addr) + " " + name;
			}
		} else {
			if (midg != null) {
				if (EibAddr.getGA2Mode()) {
					return "x/" + Integer.toString((midg.addr << 8) | (addr & 0xff)) + " " + name;
				} else {
					return "x/" + Integer.toString(midg.addr) + "/" + Integer.toString(addr) + " " + name;
				}
			} else {
				if (EibAddr.getGA2Mode()) {
					return "x/" + Integer.toString(addr) + " " + name;
				} else {
					return "x/x/" + Integer.toString(addr) + " " + name;
				}
			}
		}
	}

	public Collection getLinkedVDevicesCollection() {
		return getLinkedVDevicesCollection(null);
	}

	/**
	 * First collects consumer devices from the links queried with this id in the first position,
	 * then producer devices from the links queried with it in the second. A device appears once
	 * even if it is linked both ways. Returns an empty list without a project, and sorts only when
	 * a comparator is given.
	 */
	public Collection getLinkedVDevicesCollection(Comparator comp) {
		LinkedList list = new LinkedList();
		Project prj = getProject();
		if (prj == null) {
			return list;
		}
		Iterator iter = prj.getVLinks(getId(), null);
		while (iter != null && iter.hasNext()) {
			VLink vlink = (VLink) iter.next();
			EibVirtualDevice vdev = vlink.getConsumerVDevice();
			if (vdev != null) {
				if (!list.contains(vdev)) {
					list.add(vdev);
				}
			}
		}
		iter = prj.getVLinks(null, getId());
		while (iter != null && iter.hasNext()) {
			VLink vlink = (VLink) iter.next();
			EibVirtualDevice vdev = vlink.getProducerVDevice();
			if (vdev != null) {
				if (!list.contains(vdev)) {
					list.add(vdev);
				}
			}
		}
		if (comp != null) {
			Collections.sort(list, comp);
		}
		return list;
	}

	public Iterator getLinkedVDevicesIterator() {
		return getLinkedVDevicesCollection(null).iterator();
	}

	public Iterator getLinkedVDevicesIterator(Comparator comp) {
		return getLinkedVDevicesCollection(comp).iterator();
	}

	// Ostanie dane:
	protected transient EibData lastData = null;

	/**
	 * Set by onWrite and onReadResponse, and by onData only after a bus write. Null until one of
	 * these runs.
	 */
	public EibData getLastData() {
		return lastData;
	}

	public String getRtLogSrcName() {
		return getDisplayName();
	}

	protected int rtLogLevel = 0;

	public int getRtLogLevel() {
		return rtLogLevel;
	}

	public void setRtLogLevel(int level) {
		this.rtLogLevel = level;
	}

	public int getRtLogDetails() {
		return 0;
	}

	public void setRtLogDetails(int level) {
		// none
	}

	protected String rtLogFormatter = null;

	/**
	 * Falls back to "$" until a formatter is set; passing null restores that default.
	 */
	public String getRtLogFormatter() {
		if (rtLogFormatter == null) {
			return "$";
		}
		return rtLogFormatter;
	}

	public void setRtLogFormatter(String formatter) {
		this.rtLogFormatter = formatter;
	}

	protected static final Logger log = Logger.getLogger(SubGroup.class);

}
