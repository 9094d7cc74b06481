package com.welrator.eib;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.TreeMarshallingStrategy;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.Xpp3Driver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.welrator.bacnet.BacNetServer;
import com.welrator.calc.Expr;
import com.welrator.calc.ExprName;
import com.welrator.calc.NamespaceProvider;
import com.welrator.eib.ctrl.CtrlDemo;
import com.welrator.eib.ctrl.EibTimer;
import com.welrator.eib.ctrl.EibTimerTask;
import com.welrator.eib.ctrl.MacroCommand;
import com.welrator.eib.ui.HndCanvasCtrl;
import com.welrator.eib.ui.UIComponent;
import com.welrator.eib.ui.UIFactoryIface;
import com.welrator.eib.ui.spi.InternalFactory;
import com.welrator.eib.ui.spi.UIComponentImpl;
import com.welrator.eibbus.BCU;
import com.welrator.eibbus.DeviceConnection;
import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.EibBus;
import com.welrator.eibbus.EibConnection;
import com.welrator.eibbus.EibInterface;
import com.welrator.eibbus.HandlerData;
import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.EibDataRaw;
import com.welrator.eibbus.spi.emi.LPDU;
import com.welrator.eibbus.spi.usb.EibConnectionImpl;
import com.welrator.eibnet.EibNetServer2;
import com.welrator.eibnet.spi.EibNetServer2Impl;
import com.welrator.embed.gui.Setup;
import com.welrator.pprmi.PpRmiFactory;
import com.welrator.pprmi.spi.PpRmiServer;
import com.welrator.rmi.RemoteException;
import com.welrator.rmi.registry.Registry;
import com.welrator.tp.comp.Logger;
import com.welrator.util.HwI;
import com.welrator.vantage.VanDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

/**
 * Class Project contain top-level methods for accessing Areas, Groups and
 * EibDevices. Also startup and shutdown methods reside here.
 */
public class Project extends EibObj implements UIFactoryIface, PersistentStorage, NamespaceProvider, SchedulerIface, RtLog, RtLogSrc
{
	protected static final Logger log = Logger.getLogger(Project.class);
	protected String name = null;

	// ============================================================
	// This is XML Save/Load information
	protected String uuid = null;
	/**
	 * saveProject adds one to this on every call, together with versionDate (epoch milliseconds)
	 * and both firmware version strings. These fields change before the object is serialized, so
	 * the written file carries the new values.
	 */
	protected int version = 0;
	protected long versionDate = 0;
	protected String firmwareBus = null;
	protected String firmwareEib = null;
	/**
	 * Each container below is saved with the project. The matching private getter re-creates one
	 * and attaches it to this project whenever the field is null.
	 */
	protected EibContainer areas = new EibContainer();
	protected EibContainer groups = new EibContainer();
	protected EibContainer vdevices = new EibContainer();
	protected EibContainer namespaces = new EibContainer();
	protected EibContainer loaddefs = new EibContainer();
	protected EibContainer extdevices = new EibContainer();
	protected EibContainer irremotes = new EibContainer();
	protected EibContainer serialcomms = new EibContainer();
	protected EibContainer modbusdevs = new EibContainer();
	protected EibContainer mqttclis = new EibContainer();
	protected EibContainer vantages = new EibContainer();
	protected EibContainer vlinks = new EibContainer();
	// ============================================================

	protected transient HashMap registry = new HashMap(); // key = ObjId;
	// value = EibObj

	protected transient HashMap addr2object = new HashMap(); // key = EibAddr
	// of
	// Device/Subgroup;
	// value
	// =
	// EibObj
	// (Device/Subgroup)
	protected transient HashMap grp2objects = new HashMap(); // key =
	// SubGroup.ObjId;
	// value =
	// (HashMap;
	// k2 =
	// DeviceObject.objId;
	// v2 =
	// DeviceObject2SubGroup)

	private static final String EIB_LOCAL_ADDRESS = "eib.local.address";
	/**
	 * These keys address the project key/value storage. Each setter below writes its key, flushes
	 * the storage file at once and, where a live object exists, applies the value to it. Each
	 * getter falls back to a fixed default when the key is absent.
	 */
	private static final String EIB_TRANSMISSION_RATE = "eib.transmission.rate";
	private static final String EIB_SEND_DELAY = "eib.send.delay";
	private static final String LONGPUSH_DELAY = "long.push.delay";
	private static final String ULONGPUSH_DELAY = "ultra.long.push.delay";
	private static final String EIBNET_SERVER = "eib.eibnet.server";
	private static final String BACNET_SERVER = "eib.bacnet.server";
	private static final String BACNET_DEVICE_ID = "eib.bacnet.device.id";

	/**
	 * Constructs new empty EibProject with specified name and id;
	 *
	 * @param id
	 *            explicit unique EIB Project identificator
	 * @param name
	 *            Symbolic name of EibProject
	 */
	public Project(int id, String name)
	{
		// Every constructor calls postInit before getProjectUUID. The two storage-file variants
		// call _storageInit last, because the storage file name is built from the UUID.
		super(new ObjId(id));
		this.name = name;
		postInit();
		// Creates the UUID now. loadProject clears it again on its scratch instance so that the
		// value read from the file is kept.
		getProjectUUID();
	}

	/**
	 * Constructs new empty EibProject with specified name and auto-generated
	 * unique id number;
	 *
	 * @param name
	 *            Symbolic name of EibProject
	 */
	public Project(String name)
	{
		// ObjId.genId supplies the id, so the caller does not pick one.
		super(ObjId.genId());
		this.name = name;
		postInit();
		getProjectUUID();
	}

	/**
	 * Same as Project(int, String), then opens the read-write storage for the given file prefix. A
	 * missing or unreadable file leaves an empty store and does not throw.
	 */
	public Project(int id, String name, String persistentStorageFilePrefix)
	{
		super(new ObjId(id));
		this.name = name;
		postInit();
		getProjectUUID();
		_storageInit(persistentStorageFilePrefix);
	}

	public Project(String name, String persistentStorageFilePrefix)
	{
		super(ObjId.genId());
		this.name = name;
		postInit();
		getProjectUUID();
		_storageInit(persistentStorageFilePrefix);
	}

	/**
	 * Creates a random UUID on first use and returns the same string afterwards; synchronized, so
	 * two first callers cannot create two values. The field is not transient, so it is saved with
	 * the project and, through storageGetFileName, names the storage file.
	 */
	public synchronized String getProjectUUID()
	{
		if(uuid == null)
			uuid = UUID.randomUUID().toString();
		return uuid;
	}
	
	public int getVersion()
	{
		return version;
	}
	
	public long getVersionDate()
	{
		return this.versionDate;
	}

	public String getFirmwareBus()
	{
		return firmwareBus;
	}

	public String getFirmwareEib()
	{
		return firmwareEib;
	}

	/**
	 * All twelve container getters follow the same lazy pattern. When the field is null, an empty
	 * container is created and attached to this project before it is returned, so getContainers
	 * never yields a null entry.
	 */
	private synchronized EibContainer getAreasContainer()
	{
		if(areas == null)
		{
			areas = new EibContainer();
			areas.onOwnerAttach(this);
		}
		return areas;
	}

	private synchronized EibContainer getGroupsContainer()
	{
		if(groups == null)
		{
			groups = new EibContainer();
			groups.onOwnerAttach(this);
		}
		return groups;
	}

	private synchronized EibContainer getVdevicesContainer()
	{
		if(vdevices == null)
		{
			vdevices = new EibContainer();
			vdevices.onOwnerAttach(this);
		}
		return vdevices;
	}

	private synchronized EibContainer getVlinksContainer()
	{
		if(vlinks == null)
		{
			vlinks = new EibContainer();
			vlinks.onOwnerAttach(this);
		}
		return vlinks;
	}

	private synchronized EibContainer getLoaddefsContainer()
	{
		if(loaddefs == null)
		{
			loaddefs = new EibContainer();
			loaddefs.onOwnerAttach(this);
		}
		return loaddefs;
	}

	private synchronized EibContainer getNamespacesContainer()
	{
		if(namespaces == null)
		{
			namespaces = new EibContainer();
			namespaces.onOwnerAttach(this);
		}
		return namespaces;
	}

	private synchronized EibContainer getExtdevicesContainer()
	{
		if(extdevices == null)
		{
			extdevices = new EibContainer();
			extdevices.onOwnerAttach(this);
		}
		return extdevices;
	}

	private synchronized EibContainer getIrremotesContainer()
	{
		if(irremotes == null)
		{
			irremotes = new EibContainer();
			irremotes.onOwnerAttach(this);
		}
		return irremotes;
	}

	private synchronized EibContainer getSerialcommsContainer()
	{
		if(serialcomms == null)
		{
			serialcomms = new EibContainer();
			serialcomms.onOwnerAttach(this);
		}
		return serialcomms;
	}

	private synchronized EibContainer getModbusdevsContainer()
	{
		if(modbusdevs == null)
		{
			modbusdevs = new EibContainer();
			modbusdevs.onOwnerAttach(this);
		}
		return modbusdevs;
	}

	private synchronized EibContainer getMqttClisContainer()
	{
		if(mqttclis == null)
		{
			mqttclis = new EibContainer();
			mqttclis.onOwnerAttach(this);
		}
		return mqttclis;
	}

	private synchronized EibContainer getVantagesContainer()
	{
		if(vantages == null)
		{
			vantages = new EibContainer();
			vantages.onOwnerAttach(this);
		}
		return vantages;
	}

	/**
	 * Returns the twelve containers in a fixed order, which attach and detach walk. A new
	 * container field must also be listed here to be attached and detached with the rest.
	 */
	protected synchronized EibContainer[] getContainers()
	{
		return new EibContainer[]
		{ getAreasContainer(), getGroupsContainer(), getVdevicesContainer(),
				getLoaddefsContainer(), getNamespacesContainer(),
				getExtdevicesContainer(), getIrremotesContainer(),
				getSerialcommsContainer(), getModbusdevsContainer(), getMqttClisContainer(), getVantagesContainer(), getVlinksContainer() };
	}

	public Project getProject()
	{
		return this;
	}
	
	public EibAddr getEibLocalAddress()
	{
		// With no stored entry, a new EibAddr(0, 0, 127) is returned on each call and nothing is
		// written back to storage.
		EibAddr result = (EibAddr) storageGet(EIB_LOCAL_ADDRESS);
		if(result == null)
			result = new EibAddr(0, 0, 127);
		return result;
	}
	
	public void setEibLocalAddress(EibAddr addr)
	{
		// Null addresses and group addresses are both refused with NullPointerException, so only a
		// physical address is ever stored.
		if(addr == null)
			throw new NullPointerException("addr == null!");
		if(addr.isGroupAddress())
			throw new NullPointerException("addr is group address! must be physical!");
		storageSet(EIB_LOCAL_ADDRESS, addr);
		try
		{
			storageFlush(); // IMMEDIATELY update linker file!!!
		}
		catch(IOException ioe)
		{
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}
		// The project lock keeps start and stop from replacing con during the update. Only a
		// running project with a connected link is reprogrammed: BCU.clrAllAddrs, BCU.getMaskVer
		// and setLocalAddress, with 100 ms pauses between them, the same sequence the Worker runs
		// on each new connection. Otherwise the stored value is used when the Worker next programs
		// a connection.
		synchronized(this)
		{
			if(isRunning() && con != null && con.isConnected())
			{
				try
				{
					BCU.clrAllAddrs(con);
					Thread.sleep(100);
					BCU.getMaskVer(con);
					Thread.sleep(100);
					con.setLocalAddress(addr, true);
					Thread.sleep(100);
				}
				catch(IOException ioe)
				{
					// An I/O failure is only logged; the new address stays in storage.
					log.error("Unable to change Eib Local Address in runmode! "+ioe.getMessage());
				}
				catch(InterruptedException ie)
				{
					log.warn("Thread is interrupted!");
				}
			}
		}
	}

	public boolean getEibNetServerEnabled()
	{
		// Defaults to disabled when nothing is stored.
		Boolean result = (Boolean) storageGet(EIBNET_SERVER);
		if(result != null)
			return result.booleanValue();
		return false;
	}

	public void setEibNetServerEnabled(boolean enabled)
	{
		// Stores and flushes before touching the server. While the project is stopped only the
		// stored flag changes, and start reads that flag to decide whether to start the server.
		storageSet(EIBNET_SERVER, enabled? Boolean.TRUE : Boolean.FALSE);
		try
		{
			storageFlush(); // IMMEDIATELY update linker file!!!
		}
		catch(IOException ioe)
		{
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}
		synchronized(this)
		{
			if(isRunning() && eibNetServer != null)
			{
				if(enabled)
					eibNetServer.start();
				else
					eibNetServer.stop();
			}
		}
	}

	/**
	 * Accepts a stored Boolean, or any Number where non-zero means enabled. A stored Integer 2
	 * gives true and 0 gives false; a missing key or any other type gives false.
	 */
	public boolean getBacNetServerEnabled()
	{
		Object result = storageGet(BACNET_SERVER);
		if(result instanceof Boolean)
			return ((Boolean)result).booleanValue();
		else if(result instanceof Number)
			return ((Number)result).intValue() != 0;
		else
			return false;
	}

	public void setBacNetServerEnabled(boolean enabled)
	{
		// Same store, flush and live start/stop sequence as setEibNetServerEnabled, applied to the
		// BACnet server that start creates.
		storageSet(BACNET_SERVER, enabled? Boolean.TRUE : Boolean.FALSE);
		try
		{
			storageFlush(); // IMMEDIATELY update linker file!!!
		}
		catch(IOException ioe)
		{
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}
		synchronized(this)
		{
			if(isRunning() && bacNetServer != null)
			{
				if(enabled)
					bacNetServer.start();
				else
					bacNetServer.stop();
			}
		}
	}

	public int getBacNetDeviceId()
	{
		// Returns -1 when no id has been stored.
		Integer result = (Integer) storageGet(BACNET_DEVICE_ID);
		if(result != null)
			return result.intValue();
		return -1;
	}
	
	public void setBacNetDeviceId(int id)
	{
		// Only a server that is already running is restarted after the new id is stored; a stopped
		// server is left alone.
		storageSet(BACNET_DEVICE_ID, new Integer(id));
		try
		{
			storageFlush(); // IMMEDIATELY update linker file!!!
		}
		catch(IOException ioe)
		{
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}
		synchronized(this)
		{
			if(isRunning() && bacNetServer != null && bacNetServer.isRunning())
			{
				bacNetServer.restart();
			}
		}
	}
	
	public long getEibTransmissionRate()
	{
		// Defaults to 9600 when no rate is stored.
		Long result = (Long) storageGet(EIB_TRANSMISSION_RATE);
		if(result == null)
			return 9600;
		else
			return result.longValue();
	}
	
	public void setEibTransmissionRate(long bitsPerSec)
	{
		// Zero and negative rates are refused with NullPointerException. Accepted values are
		// stored as Long and passed to a live connection cast to int.
		if(bitsPerSec <= 0)
			throw new NullPointerException("BitsPerSec is less than 0!");
		storageSet(EIB_TRANSMISSION_RATE, new Long(bitsPerSec));
		try
		{
			storageFlush(); // IMMEDIATELY update linker file!!!
		}
		catch(IOException ioe)
		{
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}
		synchronized(this)
		{
			if(isRunning() && con != null && con.isConnected())
			{
				con.setTransmissionRate((int)bitsPerSec);
			}
		}
	}
	
	public long getEibSendDelay() // in milliseconds
	{
		Long result = (Long) storageGet(EIB_SEND_DELAY);
		// Defaults to 0 ms when no delay is stored.
		if(result == null)
			return 0;
		else
			return result.longValue();
	}

	public void setEibSendDelay(long millis) // in milliseconds
	{
		// Out-of-range values are clamped rather than refused: -20 becomes 0 and 800 becomes 500.
		// The stored delay therefore always lies within 0..500 ms, and a connected link receives
		// the clamped value.
		if(millis < 0)
			millis = 0;
		if(millis > 500)
			millis = 500;
		storageSet(EIB_SEND_DELAY, new Long(millis));
		try
		{
			storageFlush(); // IMMEDIATELY update linker file!!!
		}
		catch(IOException ioe)
		{
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}
		synchronized(this)
		{
			if(isRunning() && con != null && con.isConnected())
			{
				con.setSendDelay(millis);
			}
		}
	}

	public double getLongPushDelay()
	{
		// Defaults to 0.5 when nothing is stored; a stored value is returned without a range
		// check.
		Double result = (Double) storageGet(LONGPUSH_DELAY);
		if(result == null)
			return 0.5;
		else
			return result.doubleValue();
	}
	
	public void setLongPushDelay(double delay)
	{
		// Zero and negative delays throw NullPointerException. The value is only stored and
		// flushed; no running component is updated here.
		if(delay <= 0)
			throw new NullPointerException("delay is negative or zero!");
		storageSet(LONGPUSH_DELAY, new Double(delay));
		try
		{
			storageFlush(); // IMMEDIATELY update linker file!!!
		}
		catch(IOException ioe)
		{
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}
	}
	
	public double getUltraLongPushDelay()
	{
		// Defaults to 2.5 when nothing is stored.
		Double result = (Double) storageGet(ULONGPUSH_DELAY);
		if(result == null)
			return 2.5;
		else
			return result.doubleValue();
	}
	
	public void setUltraLongPushDelay(double delay)
	{
		// Same rules as setLongPushDelay. The two delays are not compared with each other, so this
		// one may be stored below the long-push delay.
		if(delay <= 0)
			throw new NullPointerException("delay is negative or zero!");
		storageSet(ULONGPUSH_DELAY, new Double(delay));
		try
		{
			storageFlush(); // IMMEDIATELY update linker file!!!
		}
		catch(IOException ioe)
		{
			log.error("Error flushing persistent storage! "+ioe.getMessage());
		}
	}

	/**
	 * Add Area to this EibProject.
	 *
	 * @param area
	 *            To be added Area.
	 * @return true if this area was added or false if this area already in
	 *         EibProject
	 */
	public boolean addArea(Area area) throws EibDuplicateAddressException
	{
		// Duplicates are found by a linear scan on area address. A second area with the same
		// address but a different id is refused with EibDuplicateAddressException.
		if(getAreaByAddr(area.getAddr()) != null)
		{
			throw new EibDuplicateAddressException("Area address "
					+ area.getAddr() + ".*.* is duplicated!");
		}
		// Only after the address check passes does the container decide, by its own rules, whether
		// the area is new.
		return areas.add(area);
	}

	/**
	 * Get Area by ObjId, returned by Area.getId()
	 *
	 * @param key
	 *            Area.getId()
	 * @return Area if found in EibProject or null otherwise
	 */
	public Area getArea(ObjId key)
	{
		// Looks up by object id in the container, not by bus address; null when the id is unknown.
		return (Area) areas.get(key);
	}

	/**
	 * Get Area by Address, returned by Area.getAddr();
	 *
	 * @param address
	 *            Area.getAddr()
	 * @return Area by address or null in Not Exists
	 */
	public Area getAreaByAddr(int address)
	{
		// Linear scan in container order; the first area whose address matches is returned.
		for(Iterator iter = areas.iterator(); iter.hasNext();)
		{
			Area area = (Area) iter.next();
			if(area.getAddr() == address)
				return area;
		}
		return null;
	}

	/**
	 * Remove Area by reference or provided area key (with not null Id)
	 *
	 * @param area
	 *            reference to removed Area (or provided Id)
	 * @return reference to refer getArea((ObjId)area.getId());
	 */
	public Area removeArea(Area area)
	{
		return (Area) areas.remove(area);
	}

	/**
	 * Get iterator or Areas. On each next() of iterator returned Object is
	 * of type Area.
	 *
	 * @return Iterator to the Areas contained in this EibProject;
	 */
	public Iterator getAreas()
	{
		return areas.iterator();
	}

	/**
	 * Get iterator or Areas. On each next() of iterator returned Object is
	 * of type Area.
	 *
	 * @param comp
	 *            Comparator to use for order contained Areas.
	 * @return Iterator to the Areas contained in this EibProject;
	 */
	public Iterator getAreas(Comparator comp)
	{
		// This overload asks the container to return the areas in the comparator's order; the
		// plain getAreas leaves the order to the container.
		return areas.iterator(comp);
	}

	/**
	 * Add Group to this EibProject.
	 *
	 * @param grp
	 *            To be added Group.
	 * @return true if this grp was added or false if this grp already in
	 *         EibProject
	 */
	public boolean addGroup(MainGroup grp) throws EibDuplicateAddressException
	{
		// Same address-based duplicate check as addArea, applied to main group addresses.
		if(getGroupByAddr(grp.getAddr()) != null)
		{
			throw new EibDuplicateAddressException("Main Group address "
					+ grp.getAddr() + "/*/* is duplicated!");
		}
		return groups.add(grp);
	}

	/**
	 * Get Group by ObjId, returned by MainGroup.getId()
	 *
	 * @param key
	 *            MainGroup.getId()
	 * @return MainGroup if found in EibProject or null otherwise
	 */
	public MainGroup getGroup(ObjId key)
	{
		return (MainGroup) groups.get(key);
	}

	/**
	 * Linear scan comparing getAddr. getMainGroup does the same search through getGroups but reads
	 * the addr field directly.
	 */
	public MainGroup getGroupByAddr(int address)
	{
		for(Iterator iter = groups.iterator(); iter.hasNext();)
		{
			MainGroup group = (MainGroup) iter.next();
			if(group.getAddr() == address)
				return group;
		}
		return null;
	}

	/**
	 * Remove Group by reference or provided group key (with not null Id)
	 *
	 * @param grp
	 *            reference to removed Group (or provided Id)
	 * @return reference to refer getGroup((ObjId)grp.getId());
	 */
	public MainGroup removeGroup(MainGroup grp)
	{
		// Null or unknown groups return null with no side effects. The stored instance is fetched
		// by id, so a different object with the same id still removes the real one, and removeAll
		// empties the group before it leaves the container.
		if(grp == null)
			return null;
		grp = getGroup(grp.getId());
		if(grp == null)
			return null;
		grp.removeAll();
		return (MainGroup) groups.remove(grp);
	}

	/**
	 * Get iterator or Groups. On each next() of iterator returned Object is
	 * of type MainGroup.
	 *
	 * @return Iterator to the Groups contained in this EibProject;
	 */
	public Iterator getGroups()
	{
		return groups.iterator();
	}

	/**
	 * Get iterator or Groups. On each next() of iterator returned Object is
	 * of type MainGroup.
	 *
	 * @param comp
	 *            Comparator to use for order contained Groups.
	 * @return Iterator to the Groups contained in this EibProject;
	 */
	public Iterator getGroups(Comparator comp)
	{
		return groups.iterator(comp);
	}

	/**
	 * Get MainGroup object by it's own main group address.
	 *
	 * @param address
	 *            Attribute MainGroup.addr of requested object.
	 * @return requested MainGroup object or null if missing.
	 */
	public MainGroup getMainGroup(int address)
	{
		for(Iterator iter = getGroups(); iter.hasNext();)
		{
			MainGroup result = (MainGroup) iter.next();
			if(result.addr == address)
			{
				return result;
			}
		}
		return null;
	}
	
	public boolean addNamespace(Namespace grp)
		throws EibDuplicateNameException
	{
		// Namespace names must be unique under String.equals, so 'Home' and 'home' can coexist;
		// ExtDevice names, by contrast, are compared ignoring case.
		if(getNamespace(grp.getName()) != null)
		{
			throw new EibDuplicateNameException("Namespace '"
					+ grp.getName() + "' is duplicated!");
		}
		return namespaces.add(grp);
	}
	
	/**
	 * Get Namespace by ObjId, returned by Namespace.getId()
	 * 
	 * @param key
	 *            Namespace.getId()
	 * @return Namespace if found in EibProject or null otherwise
	 */
	public Namespace getNamespace(ObjId key)
	{
		return (Namespace) namespaces.get(key);
	}
	
	public Namespace getNamespace(String name)
	{
		// Linear scan returning the first namespace whose name equals the argument; lookupNs also
		// uses it.
		Iterator iter = namespaces.iterator();
		while(iter.hasNext())
		{
			Namespace n = (Namespace)iter.next();
			if(n.getName().equals(name))
				return n;
		}
		return null;
	}

	/**
	 * Remove Namespace by reference or provided namespace key (with not null Id)
	 * 
	 * @param grp
	 *            reference to removed Namespace (or provided Id)
	 * @return reference to refer getNamespace((ObjId)grp.getId());
	 */
	public Namespace removeNamespace(Namespace grp)
	{
		// Same re-fetch-by-id and removeAll sequence as removeGroup.
		if(grp == null)
			return null;
		grp = getNamespace(grp.getId());
		if(grp == null)
			return null;
		grp.removeAll();
		return (Namespace) namespaces.remove(grp);
	}

	/**
	 * Get iterator or Namespaces. On each next() of iterator returned Object is
	 * of type Namespace.
	 * 
	 * @return Iterator to the Namespaces contained in this EibProject;
	 */
	public Iterator getNamespaces()
	{
		return namespaces.iterator();
	}

	/**
	 * Get iterator or Namespaces. On each next() of iterator returned Object is
	 * of type Namespace.
	 * 
	 * @param comp
	 *            Comparator to use for order contained Namespaces.
	 * @return Iterator to the Namespaces contained in this EibProject;
	 */
	public Iterator getNamespaces(Comparator comp)
	{
		return namespaces.iterator(comp);
	}
	
	public boolean addIrRemote(IrRemote ir)
		throws EibDuplicateNameException
	{
		// IR remote names must be unique under String.equals. A duplicate throws
		// EibDuplicateNameException before the container is touched.
		if(getIrRemote(ir.getName()) != null)
		{
			throw new EibDuplicateNameException("IrRemote '"
					+ ir.getName() + "' is duplicated!");
		}
		return irremotes.add(ir);
	}
	
	public IrRemote getIrRemote(ObjId key)
	{
		return (IrRemote) irremotes.get(key);
	}
	
	public IrRemote getIrRemote(String name)
	{
		Iterator iter = irremotes.iterator();
		while(iter.hasNext())
		{
			IrRemote ir = (IrRemote)iter.next();
			if(ir.getName().equals(name))
				return ir;
		}
		return null;
	}
	
	public IrRemote removeIrRemote(IrRemote ir)
	{
		// Null and unknown remotes return null. Otherwise onRemove is called on the stored
		// instance first and then the instance is taken out of the container; SerialComm,
		// ModbusDev and MqttCli removal follow the same order.
		if(ir == null)
			return null;
		ir = getIrRemote(ir.getId());
		if(ir == null)
			return null;
		ir.onRemove();
		return (IrRemote) irremotes.remove(ir);
	}

	public Iterator getIrRemotes()
	{
		return irremotes.iterator();
	}

	public Iterator getIrRemotes(Comparator comp)
	{
		return irremotes.iterator(comp);
	}

	public boolean addSerialComm(SerialComm r)
		throws EibDuplicateNameException
	{
		// SerialComm names must be unique under String.equals; a duplicate throws before the
		// container is touched.
		if(getSerialComm(r.getName()) != null)
		{
			throw new EibDuplicateNameException("SerialComm '"
					+ r.getName() + "' is duplicated!");
		}
		return serialcomms.add(r);
	}
	
	public SerialComm getSerialComm(ObjId key)
	{
		return (SerialComm) serialcomms.get(key);
	}
	
	public SerialComm getSerialComm(String name)
	{
		Iterator<SerialComm> iter = serialcomms.iterator();
		while(iter.hasNext())
		{
			SerialComm r = iter.next();
			if(r.getName().equals(name))
				return r;
		}
		return null;
	}
	
	public SerialComm removeSerialComm(SerialComm r)
	{
		if(r == null)
			return null;
		r = getSerialComm(r.getId());
		if(r == null)
			return null;
		r.onRemove();
		return (SerialComm) serialcomms.remove(r);
	}

	public Iterator getSerialComms()
	{
		return serialcomms.iterator();
	}

	public Iterator getSerialComms(Comparator comp)
	{
		return serialcomms.iterator(comp);
	}
	
	public boolean addModbusDev(ModbusDev md)
		throws EibDuplicateNameException
	{
		// ModbusDev names must be unique under String.equals; a duplicate throws before the
		// container is touched.
		if(getModbusDev(md.getName()) != null)
		{
			throw new EibDuplicateNameException("ModbusDev '"
					+ md.getName() + "' is duplicated!");
		}
		return modbusdevs.add(md);
	}
	
	public ModbusDev getModbusDev(ObjId key)
	{
		return (ModbusDev) modbusdevs.get(key);
	}
	
	public ModbusDev getModbusDev(String name)
	{
		Iterator<ModbusDev> iter = modbusdevs.iterator();
		while(iter.hasNext())
		{
			ModbusDev md = iter.next();
			if(md.getName().equals(name))
				return md;
		}
		return null;
	}
	
	public ModbusDev removeModbusDev(ModbusDev md)
	{
		if(md == null)
			return null;
		md = getModbusDev(md.getId());
		if(md == null)
			return null;
		md.onRemove();
		return (ModbusDev) modbusdevs.remove(md);
	}

	public Iterator getModbusDevs()
	{
		return modbusdevs.iterator();
	}

	public Iterator getModbusDevs(Comparator comp)
	{
		return modbusdevs.iterator(comp);
	}

	// =========================================================
	
	public boolean addMqttCli(MqttCli md)
		throws EibDuplicateNameException
	{
		// MqttCli names must be unique under String.equals; a duplicate throws before the
		// container is touched.
		if(getMqttCli(md.getName()) != null)
		{
			throw new EibDuplicateNameException("MqttCli '"
					+ md.getName() + "' is duplicated!");
		}
		return mqttclis.add(md);
	}
	
	public MqttCli getMqttCli(ObjId key)
	{
		return (MqttCli) mqttclis.get(key);
	}
	
	public MqttCli getMqttCli(String name)
	{
		Iterator<MqttCli> iter = mqttclis.iterator();
		while(iter.hasNext())
		{
			MqttCli md = iter.next();
			if(md.getName().equals(name))
				return md;
		}
		return null;
	}
	
	public MqttCli removeMqttCli(MqttCli md)
	{
		if(md == null)
			return null;
		md = getMqttCli(md.getId());
		if(md == null)
			return null;
		md.onRemove();
		return (MqttCli) mqttclis.remove(md);
	}

	public Iterator getMqttClis()
	{
		return mqttclis.iterator();
	}

	public Iterator getMqttClis(Comparator comp)
	{
		return mqttclis.iterator(comp);
	}
	
	// =====================================================
	
	public boolean addVantage(VanDef vd)
		throws EibDuplicateNameException
	{
		// VanDef names must be unique under String.equals; a duplicate throws before the container
		// is touched.
		if(getVantage(vd.getName()) != null)
		{
			throw new EibDuplicateNameException("Vantage '"
					+ vd.getName() + "' is duplicated!");
		}
		return vantages.add(vd);
	}
	
	public VanDef getVantage(ObjId key)
	{
		return (VanDef) vantages.get(key);
	}
	
	public VanDef getVantage(String name)
	{
		Iterator<VanDef> iter = vantages.iterator();
		while(iter.hasNext())
		{
			VanDef vd = iter.next();
			if(vd.getName().equals(name))
				return vd;
		}
		return null;
	}
	
	public VanDef removeVantage(VanDef vd)
	{
		// Null and unknown entries return null. The stored instance is removed without an onRemove
		// call.
		if(vd == null)
			return null;
		vd = getVantage(vd.getId());
		if(vd == null)
			return null;
		return (VanDef) vantages.remove(vd);
	}

	public Iterator getVantages()
	{
		return vantages.iterator();
	}

	public Iterator getVantages(Comparator comp)
	{
		return vantages.iterator(comp);
	}
	
	// =============================================================

	public boolean addVDevice(VDevice vdev)
	{
		// There is no duplicate check here; whether the device is new is left to the container.
		return vdevices.add(vdev);
	}

	public VDevice getVDevice(ObjId key)
	{
		return (VDevice) vdevices.get(key);
	}

	public VDevice removeVDevice(VDevice vdev)
	{
		// The container lookup turns the argument into the stored instance. Before the device is
		// removed, every link with it as producer and then every link with it as consumer is
		// deleted through the filtering iterator, so no VLink is left naming a removed device.
		vdev = (VDevice)vdevices.get(vdev);
		if(vdev != null)
		{
			Iterator iter = getVLinks(vdev.getId(), null);
			for(; iter!=null && iter.hasNext();)
			{
				VLink vlink = (VLink)iter.next();
				// Removing right after next, before the next hasNext, is the only order that
				// LinksFilterIterator.remove accepts.
				if(vlink != null)
					iter.remove();
			}
			iter = getVLinks(null, vdev.getId());
			for(; iter!=null && iter.hasNext();)
			{
				VLink vlink = (VLink)iter.next();
				if(vlink != null)
					iter.remove();
			}
		}
		return (VDevice) vdevices.remove(vdev);
	}

	public Iterator getVDevices()
	{
		return vdevices.iterator();
	}

	public Iterator getVDevices(Comparator comp)
	{
		return vdevices.iterator(comp);
	}

	public synchronized boolean addExtDevice(ExtDevice extdev)
	throws EibDuplicateNameException
	{
		// Synchronized on the project. If the same instance is already present, false is returned.
		// A different device whose name is equal ignoring case, such as 'Gate' and 'GATE', throws
		// EibDuplicateNameException.
		for(Iterator iter = getExtDevices(); iter.hasNext();)
		{
			ExtDevice cur = (ExtDevice)iter.next();
			if(cur == extdev)
				return false;
			if(cur.getName().equalsIgnoreCase(extdev.getName()))
				throw new EibDuplicateNameException("ExtDevice with name='"
						+ extdev.getName() + "' already exists!");
		}
		return extdevices.add(extdev);
	}
	
	public ExtDevice getExtDevice(ObjId key)
	{
		return (ExtDevice) extdevices.get(key);
	}
	
	public synchronized ExtDevice removeExtDevice(ExtDevice extdev)
	{
		// The stored instance is fetched first so that onRemove runs on it; then it is removed
		// from the container.
		extdev = (ExtDevice)extdevices.get(extdev);
		if(extdev != null)
			extdev.onRemove();
		return (ExtDevice) extdevices.remove(extdev);
	}
	
	public Iterator getExtDevices()
	{
		return extdevices.iterator();
	}
	
	public Iterator getExtDevices(Comparator comp)
	{
		return extdevices.iterator(comp);
	}
	
	/**
	 * Flat view of every service of every external device, ordered by device and then by service.
	 */
	public Iterator getExtServices()
	{
		return new ServicesIterator(getExtDevices());
	}
	
	/**
	 * Read-ahead iterator. prepareNext keeps the next service in curNext, so hasNext is a null
	 * test, and next returns the held value before preloading the following one. The iterator is
	 * read-only; remove throws NullPointerException.
	 */
	private static class ServicesIterator implements Iterator
	{
		private Iterator devIter;
		private Iterator srvIter = null;
		private ExtService curNext = null;
		
		ServicesIterator(Iterator _devIter)
		{
			devIter = _devIter;
			// Preloading in the constructor makes the first hasNext correct before any next call.
			prepareNext();
		}
		
		public boolean hasNext()
		{
			return curNext != null;
		}

		public Object next()
		{
			Object result = curNext;
			prepareNext();
			return result;
		}

		public void remove()
		{
			throw new NullPointerException("BUG! This iterator is READ-ONLY!");
		}

		private void prepareNext()
		{
			// Loops until a service is found or the devices run out, skipping any device whose
			// getServices is null or empty. Example: device A with no services and device B with
			// s1 and s2 yield s1, then s2, then hasNext false once curNext is null.
			for(;;)
			{
				if(srvIter != null && srvIter.hasNext())
				{
					curNext = (ExtService)srvIter.next();
					return;
				}
				else if(devIter != null && devIter.hasNext())
				{
					ExtDevice dev = (ExtDevice)devIter.next();
					srvIter = dev.getServices();
					continue;
				}
				else
				{
					// Clearing both iterators marks exhaustion for good, so later calls keep
					// returning false and null.
					devIter = null;
					srvIter = null;
					curNext = null;
					return;
				}
			}
		}
	}

	public boolean addVLink(VLink vlink) throws
			EibInvalidLinkException,
			EibBusyLinkException,
			EibNotCompatibleLinkException
	{
		// The link is attached first so that it can resolve its producer and consumer. Every
		// failure path below detaches it again before throwing, so a refused link is always left
		// detached.
		vlink.attach(this);
		EibVirtualProducer producer = vlink.getProducer();
		EibVirtualConsumer consumer = vlink.getConsumer();
		if(producer == null || consumer == null)
		{
			vlink.detach();
			throw new EibInvalidLinkException("Invalid Link! Producer or Consumer does not exists!");
		}

		// check multiple links
		VarComp vc = producer.canAttach(consumer);
		// The producer side is checked first. A null VarComp, or a result that is not an error,
		// passes. For an error, the code selects the exception: CODE_BUSY gives
		// EibBusyLinkException, CODE_NOT_COMPATIBLE gives EibNotCompatibleLinkException, and
		// CODE_NO_VARDEF or any other code gives EibInvalidLinkException.
		if(vc != null && vc.isError())
		{
			vlink.detach();
			switch(vc.getCode())
			{
			case VarComp.CODE_BUSY:
				throw new EibBusyLinkException(vc.getMessage());
			case VarComp.CODE_NOT_COMPATIBLE:
				throw new EibNotCompatibleLinkException(vc.getMessage());
			case VarComp.CODE_NO_VARDEF:
			default:
				throw new EibInvalidLinkException(vc.getMessage());
			}
		}

		// check multiple links
		vc = consumer.canAttach(producer);
		// The consumer side is checked with the same mapping; both sides must accept before the
		// link is stored.
		if(vc != null && vc.isError())
		{
			vlink.detach();
			switch(vc.getCode())
			{
			case VarComp.CODE_BUSY:
				throw new EibBusyLinkException(vc.getMessage());
			case VarComp.CODE_NOT_COMPATIBLE:
				throw new EibNotCompatibleLinkException(vc.getMessage());
			case VarComp.CODE_NO_VARDEF:
			default:
				throw new EibInvalidLinkException(vc.getMessage());
			}
		}

		// Only a link that passed both checks enters the container, and it stays attached.
		return vlinks.add(vlink);
	}

	public VLink getVLink(ObjId key)
	{
		return (VLink) vlinks.get(key);
	}

	public VLink removeVLink(VLink vlink)
	{
		// This only takes the link out of the container; the link is not detached here.
		return (VLink) vlinks.remove(vlink);
	}

	public Iterator getVLinks()
	{
		return vlinks.iterator();
	}

	/**
	 * A null producer or consumer id matches any link. So getVLinks(id, null) returns every link
	 * produced by that device, and getVLinks(null, null) returns all links.
	 */
	public Iterator getVLinks(ObjId producer, ObjId consumer)
	{
		return new LinksFilterIterator(vlinks.iterator(),
				producer, consumer, null, null);
	}

	public Iterator getVLinks(EibVirtualDevice.IODef producer, EibVirtualDevice.IODef consumer)
	{
		// With IODef arguments, the filter checks both the owning virtual device id and the link's
		// node name against that IODef.
		return new LinksFilterIterator(vlinks.iterator(), producer, consumer);
	}

	public Iterator getVLinks(EibVirtualDevice.IODef producer, ObjId consumer, String consumerIONode)
	{
		return new LinksFilterIterator(vlinks.iterator(), producer, consumer, consumerIONode);
	}
	
	public Iterator getVLinks(ObjId producer, String producerIONode, EibVirtualDevice.IODef consumer)
	{
		return new LinksFilterIterator(vlinks.iterator(), producer, producerIONode, consumer);
	}

	public Iterator getVLinks(ObjId producer, String producerIONode, ObjId consumer, String consumerIONode)
	{
		// The public parameter order (producer, producer node, consumer, consumer node) is
		// rearranged here to match the five-argument constructor, which takes both ids before both
		// node names.
		return new LinksFilterIterator(vlinks.iterator(), producer, consumer, producerIONode, consumerIONode);
	}

	/**
	 * Look-ahead filter over the link container. A link passes only if every criterion that is set
	 * matches, and a null criterion matches anything. On an IODef side, the link's node string
	 * must equal the IODef's id, name or short name; a plain node string must be matched exactly.
	 */
	private static class LinksFilterIterator implements Iterator
	{
		Iterator iter;
		EibVirtualDevice.IODef producerIODef = null;
		EibVirtualDevice.IODef consumerIODef = null;
		ObjId producer = null;
		String producerIONode = null;
		ObjId consumer = null;
		String consumerIONode = null;
		
		VLink curNext = null;
		
		LinksFilterIterator(Iterator _iter,
				EibVirtualDevice.IODef _producer,
				EibVirtualDevice.IODef _consumer)
		{
			// When an IODef is given, its virtual device's id also becomes the device filter, so
			// both the device and the node are checked for that side.
			iter = _iter;
			producerIODef = _producer;
			consumerIODef = _consumer;
			if(producerIODef != null)
				producer = producerIODef.getVirtualDevice().getId();
			if(consumerIODef != null)
				consumer = consumerIODef.getVirtualDevice().getId();
		}

		LinksFilterIterator(Iterator _iter,
				EibVirtualDevice.IODef _producer,
				ObjId _consumer,
				String _consumerIONode)
		{
			iter = _iter;
			producerIODef = _producer;
			if(producerIODef != null)
				producer = producerIODef.getVirtualDevice().getId();
			consumer = _consumer;
			consumerIONode = _consumerIONode;
		}
		
		LinksFilterIterator(Iterator _iter,
				ObjId _producer,
				String _producerIONode,
				EibVirtualDevice.IODef _consumer)
		{
			iter = _iter;
			consumerIODef = _consumer;
			if(consumerIODef != null)
				consumer = consumerIODef.getVirtualDevice().getId();
			producer = _producer;
			producerIONode = _producerIONode;
		}
		
		LinksFilterIterator(Iterator _iter,
				ObjId _producer,
				ObjId _consumer,
				String _producerIONode,
				String _consumerIONode)
		{
			iter = _iter;
			producer = _producer;
			consumer = _consumer;
			producerIONode = _producerIONode;
			consumerIONode = _consumerIONode;
		}
		
		public boolean hasNext()
		{
			// hasNext fetches and caches the next match; repeated calls do not advance.
			if(curNext == null)
				curNext = filterNext();
			return curNext != null;
		}
		
		public Object next()
		{
			// next also works without a prior hasNext. Once the links are used up it returns null
			// instead of throwing NoSuchElementException.
			if(curNext == null)
				curNext = filterNext();
			Object res = curNext;
			curNext = null;
			return res;
		}

		public void remove()
		{
			// remove is allowed only while nothing is cached, which is right after next; at that
			// point the underlying iterator's last element is the link just returned. After
			// hasNext the underlying iterator has already moved to a later link, so removal is
			// refused with NullPointerException.
			if(curNext == null)
				iter.remove();
			else
				throw new NullPointerException("BUG! Please call Iterator.remove() before iterator.hasNext()!");
		}
		
		private VLink filterNext()
		{
			while(iter.hasNext())
			{
				VLink cur = (VLink)iter.next();
				// Device ids are checked first, against the link's source and destination ids.
				if(producer != null && !producer.equals(cur.getSrcId()))
					continue;
				if(consumer != null && !consumer.equals(cur.getDstId()))
					continue;
				// An IODef filter takes precedence. The plain node string is consulted only when
				// no IODef was given for that side.
				if(producerIODef != null)
				{
					if(!(cur.producerIONode.equals(producerIODef.getId()) ||
							cur.producerIONode.equals(producerIODef.getName()) ||
							cur.producerIONode.equals(producerIODef.getShortName())))
						continue;
				}
				else if(producerIONode != null && !producerIONode.equals(cur.producerIONode))
					continue;
				if(consumerIODef != null)
				{
					if(!(cur.consumerIONode.equals(consumerIODef.getId()) ||
							cur.consumerIONode.equals(consumerIODef.getName()) ||
							cur.consumerIONode.equals(consumerIODef.getShortName())))
						continue;
				}
				else if(consumerIONode != null && !consumerIONode.equals(cur.consumerIONode))
					continue;
				return cur;
			}
			return null;
		}
	}

	public boolean addLoadDef(LoadDef loadDef)
	throws EibDuplicateAddressException
	{
		// Uniqueness depends on ioDefId. With one set, only another LoadDef for the same consumer
		// and the same ioDefId is refused. Without one, any LoadDef already bound to that consumer
		// blocks the new one, whatever its ioDefId. Example: if consumer C has a LoadDef for node
		// 'x', a node-less LoadDef for C is refused, while one for node 'y' is accepted.
		if(loadDef.ioDefId != null)
		{
			if(getLoadDefByIoDef(loadDef.getConsumerId(), loadDef.ioDefId) != null)
				throw new EibDuplicateAddressException("LoadDef for Consumer Id="+
						loadDef.getConsumerId() + "." + loadDef.ioDefId + " is duplicated!");
		}
		else
		{
			if(getLoadDefByConsumerId(loadDef.getConsumerId()) != null)
				throw new EibDuplicateAddressException("LoadDef for Consumer Id="+
					loadDef.getConsumerId() + " is duplicated!");
		}
		return loaddefs.add(loadDef);
	}

	public LoadDef getLoadDef(ObjId key)
	{
		return(LoadDef)loaddefs.get(key);
	}

	public LoadDef getLoadDefByConsumer(EibObj consumer)
	{
		return getLoadDefByConsumerId(consumer.getId());
	}

	public LoadDef getLoadDefByConsumerId(ObjId consumerId)
	{
		// Returns the first LoadDef in container order whose consumer id equals the argument; a
		// null argument throws NullPointerException at equals.
		for(Iterator iter = loaddefs.iterator(); iter.hasNext();)
		{
			LoadDef loadDef = (LoadDef)iter.next();
			if(consumerId.equals(loadDef.getConsumerId()))
				return loadDef;
		}
		return null;
	}
	
	public LoadDef getLoadDefByIoDef(EibVirtualDevice.IODef iodef)
	{
		// Matches on the IODef's owning virtual device id and on ioDefId. A null IODef id is
		// compared as the empty string, so LoadDefs whose ioDefId is null never match. An IODef
		// with no virtual device gives null.
		Iterator iter = loaddefs.iterator();
		EibVirtualDevice vdev = iodef.getVirtualDevice();
		if(vdev == null)
			return null;
		String iodefId = iodef.getId();
		if(iodefId == null)
			iodefId = "";
		while(iter.hasNext())
		{
			LoadDef loadDef = (LoadDef)iter.next();
			if(!loadDef.getConsumerId().equals(vdev.getId()))
				continue;
			if(!iodefId.equals(loadDef.ioDefId))
				continue;
			return loadDef;
		}
		return null;
	}
	
	public LoadDef getLoadDefByIoDef(ObjId vdevId, String iodefId)
	{
		// Same matching, given the ids directly. A null vdevId returns null, and a null iodefId is
		// compared as the empty string.
		Iterator iter = loaddefs.iterator();
		if(vdevId == null)
			return null;
		if(iodefId == null)
			iodefId = "";
		while(iter.hasNext())
		{
			LoadDef loadDef = (LoadDef)iter.next();
			if(!loadDef.getConsumerId().equals(vdevId))
				continue;
			if(!iodefId.equals(loadDef.ioDefId))
				continue;
			return loadDef;
		}
		return null;
	}

	public LoadDef removeLoadDef(LoadDef loadDef)
	{
		return (LoadDef) loaddefs.remove(loadDef);
	}

	public Iterator getLoadDefs()
	{
		return loaddefs.iterator();
	}

	public Iterator getLoadDefs(Comparator comp)
	{
		return loaddefs.iterator(comp);
	}

	public int getLoadDefsSize()
	{
		return loaddefs.size();
	}

	public LoadDefIface[] getLoadDefsArray()
	{
		// The array is sized from the current count and filled in iteration order.
		LoadDefIface [] res = new LoadDefIface[getLoadDefsSize()];
		Iterator iter = getLoadDefs();
		for(int i=0; iter.hasNext(); i++)
			res[i] = (LoadDef)iter.next();
		return res;
	}
	
	public Schedule [] getSchedules(ObjId loadDef)
	{
		// Returns null when no LoadDef has that id; otherwise its schedules, in the order of the
		// HashMap's values, which is not defined.
		LoadDef ld = getLoadDef(loadDef);
		if(ld == null)
			return null;
		
		HashMap s = ld.getSchedules();
		return (Schedule [])s.values().toArray(new Schedule[s.size()]);
	}
	
	public void delSchedule(ObjId loadDef, int type, int index)
	{
		LoadDef ld = getLoadDef(loadDef);
		if(ld == null)
			return;
		// Schedule.genKey builds the map key from the LoadDef id, type and index; an unknown
		// LoadDef or key returns quietly. The schedule is removed from the LoadDef first, then a
		// running scheduler, if any, is told.
		String key = Schedule.genKey(loadDef, type, index);
		Schedule schedule = ld.getSchedule(key);
		if(schedule == null)
			return;
		ld.delSchedule(key);
		// NOTE: already deleted - must be only schedule info
		Scheduler s = scheduler;
		// Reading scheduler into a local once means that a concurrent stop setting the field to
		// null between the check and the call cannot cause a NullPointerException.
		if(s != null)
			s.onScheduleDel(schedule);
	}
	
	public void setSchedule(Schedule schedule)
	{
		// Null schedules, and schedules whose loadDefId is unknown, are ignored. Otherwise the
		// LoadDef stores the schedule and a running scheduler is told of the change.
		if(schedule == null)
			return;
		LoadDef ld = getLoadDef(schedule.getLoadDefId());
		if(ld == null)
			return;
		ld.setSchedule(schedule);
		Scheduler s = scheduler;
		if(s != null)
			s.onScheduleMod(schedule);
	}

	public Double getLatitude()
	{
		Double result = null;
		try
		{
			// A missing entry or a RemoteException leaves result null, and the default 42.7 is
			// returned, so callers always get a non-null Double.
			result = Setup.getInstance().getDouble("LOCALE_LATITUDE");
		}
		catch(com.welrator.rmi.RemoteException re)
		{
			// cannot be...
		}
		if(result == null)
			result = new Double(42.7);
		return result;
	}

	public Double getLongitude()
	{
		Double result = null;
		try
		{
			// The key string must match the one stored in Setup exactly as spelled here. When the
			// entry is missing, the default is 23.3.
			result = Setup.getInstance().getDouble("LOCALE_LONGTITUDE");
		}
		catch(com.welrator.rmi.RemoteException re)
		{
			// cannot be
		}
		if(result == null)
			result = new Double(23.3);
		return result;
	}

	public boolean sendScheduledLoad(ObjId loadDefId, Number load)
	{
		// Returns false when no LoadDef has that id; otherwise the result of sendTestLoad on it.
		// The String overload below behaves the same.
		LoadDef ld = getLoadDef(loadDefId);
		if(ld == null)
			return false;
		return ld.sendTestLoad(load);
	}
	
	public boolean sendScheduledLoad(ObjId loadDefId, String load)
	{
		LoadDef ld = getLoadDef(loadDefId);
		if(ld == null)
			return false;
		return ld.sendTestLoad(load);
	}
	
	public String toString()
	{
		// One-line form with the name, the id and the saved version only.
		StringBuilder sb = new StringBuilder();
		sb.append("Project[ name='");
		sb.append(name);
		sb.append("' id=");
		sb.append(getId());
		sb.append(" ver=").append(getVersion());
		sb.append(" ]");
		return sb.toString();
	}
	
	public String toString(String prefix)
	{
		// Multi-line dump of five containers (areas, groups, virtual devices, links, load
		// definitions), each indented four spaces past the prefix; the other containers are not
		// printed.
		StringBuilder sb = new StringBuilder(prefix);
		sb.append("Project[ name='");
		sb.append(name);
		sb.append("' id=");
		sb.append(getId());
		sb.append("\n");
		
		sb.append(prefix);
		sb.append("  areas=\n");
		sb.append(areas.toString(prefix+"    "));
		sb.append("\n");

		sb.append(prefix);
		sb.append("  groups=\n");
		sb.append(groups.toString(prefix+"    "));
		sb.append("\n");
		
		sb.append(prefix);
		sb.append("  vDevices=\n");
		sb.append(vdevices.toString(prefix+"    "));
		sb.append("\n");

		sb.append(prefix);
		sb.append("  vLinks=\n");
		sb.append(vlinks.toString(prefix+"    "));
		sb.append("\n");

		sb.append(prefix);
		sb.append("  loadDefs=\n");
		sb.append(loaddefs.toString(prefix+"    "));
		sb.append("\n");

		sb.append(prefix);
		sb.append("]");
		return sb.toString();
	}
	
	protected final void attach(EibObj parent)
	{
		// The parent argument is ignored. detach runs first and clears the id registry, so attach
		// can be repeated safely. Then fixIdGen is called on this project's id and every container
		// is attached to this project.
		detach();
		getId().fixIdGen();
		EibContainer [] containers = getContainers();
		for(int i=0; containers!=null && i<containers.length; i++)
			containers[i].onOwnerAttach(this);
	}

	protected final void detach()
	{
		// Each container is detached before the id registry is cleared; the address and link
		// indexes are left as they are.
		EibContainer [] containers = getContainers();
		for(int i=0; containers!=null && i<containers.length; i++)
			containers[i].onOwnerDetach();
		registry.clear();
	}

	/**
	 * Register device address in hash table.
	 *
	 * @param addr EibAddr of Bus Device.
	 * @param obj Reference to Device/SubGroup initiating registration.
	 */
	protected final void registerAddress(EibAddr addr, EibObj obj)
	{
		EibObj prevObj;
		// Null addresses or objects are ignored. A later registration with the same address
		// replaces the earlier object in the index, and the clash is only logged, so lookups by
		// that address then return the new object.
		if(addr == null || obj == null)
			return;
		if((prevObj = (EibObj)addr2object.put(addr, obj)) != null)
		{
			log.error("BUG! Duplicate Device Address " + addr +
					" for object " + obj.getLongDisplayName() +" and " + prevObj.getLongDisplayName());
		}
	}

	/**
	 * Remove EibAddr of Device/SubGroup from hash table.
	 *
	 * @param addr EibAddr - key to hash table.
	 */
	protected final void unregisterAddress(EibAddr addr)
	{
		// Null is ignored, and removing an address that is not indexed does nothing.
		if(addr == null)
			return;
		if(addr2object.remove(addr) == null)
		{
		}
	}

	/**
	 * Register(or Add) object instance in registry.
	 *
	 * @param obj
	 *            Object for registration
	 */
	protected final void register(EibObj obj)
	{
		// fixIdGen is called on every registered id first. An id already held by a different
		// object is fatal: it is logged and thrown as NullPointerException. Registering the same
		// instance again simply puts it again.
		obj.getId().fixIdGen();
		EibObj prevObj = (EibObj) registry.get(obj.getId());
		if(prevObj != null && prevObj != obj)
		{

			log.fatal("BUG! Duplicate ID-s! " + obj.toString()
					+ " have equal id with " + prevObj.toString());

			throw new NullPointerException(
					"BUG! Duplicate ID-s! NOTE: If this is old project, please don't use them - make NEW ONE!!! Use Stack Trace to locate problem!");
		}
		registry.put(obj.getId(), obj);

		// After the id map is updated, devices and subgroups add their bus address. Device-object
		// links are indexed under their destination subgroup id and then their source id; a link
		// from object A to subgroup G lands at grp2objects[G][A].
		if(obj instanceof Device)
		{
			((Device) obj).registerAddress();
		}
		else if(obj instanceof SubGroup)
		{
			((SubGroup) obj).registerAddress();
		}
		else if(obj instanceof DeviceObject2SubGroup)
		{
			DeviceObject2SubGroup link = (DeviceObject2SubGroup) obj;
			HashMap hm = (HashMap) grp2objects.get(link.dstId);
			if(hm == null)
			{
				hm = new HashMap();
				grp2objects.put(link.dstId, hm);
			}
			// A second link with the same source and destination replaces the first in the index,
			// and the clash is only logged.
			if(hm.put(link.srcId, link) != null)
			{ // Duplicate DeviceObject2SubGroup !??????
				log.error("BUG! Duplicate DeviceObject->SubGroup link! " + link);
			}
		}
		// Handlers are told last, once every index already contains the object.
		notify(true, obj);
	}


	/**
	 * Get (and create if missing) the DeviceObject to SubGroup links map of a SubGroup.
	 */
	public HashMap getDeviceObjectGroups(Object dstId)
	{
		// Creates and stores an empty map for an unknown subgroup id, so even a plain lookup
		// leaves an entry behind. Callers receive the live map, which they can change.
		HashMap map = (HashMap) grp2objects.get(dstId);
		if(map == null)
		{
			map = new HashMap();
			grp2objects.put(dstId, map);
		}
		return map;
	}

	/**
	 * Unregister(or Remove) object instance in registry.
	 *
	 * @param obj
	 *            Object for unregistration
	 */
	protected final void unregister(EibObj obj)
	{
		// Index entries are removed before the id entry and before handlers are told. A missing
		// link entry is only logged, and removal continues.
		if(obj instanceof Device)
		{
			((Device) obj).unregisterAddress();
		}
		else if(obj instanceof SubGroup)
		{
			((SubGroup) obj).unregisterAddress();

		}
		else if(obj instanceof DeviceObject2SubGroup)
		{
			DeviceObject2SubGroup link = (DeviceObject2SubGroup) obj;
			HashMap hm = (HashMap) grp2objects.get(link.dstId);
			if(hm == null)
			{ // Missing Element in Registry From BUG?
				log.error("BUG! Missing inverse mapping entry for SubGroup! " + obj);
			}
			else
			{
				if(hm.remove(link.srcId) == null)
				{ // Missing Element in Registry From BUG?
					log.error("BUG! Missing inverse mapping entry for DeviceObject in SubGroup! " + obj);
				}
			}
		}
		registry.remove(obj.getId());
		notify(false, obj);
	}

	/**
	 * Get EibObj from Registry by ObjId.
	 *
	 * @param id
	 *            ObjId fetches the requested object.
	 * @return Result EibObj or null if there is no such object
	 */
	public final EibObj get(ObjId id) // fast indexed lookup method
	{
		// Constant-time lookup in the id registry; only objects registered since the last detach
		// are found.
		return (EibObj) registry.get(id);
	}
	
	/**
	 * Get Device or SubGroup from Registry by EibAddr.
	 *
	 * @param addr
	 *            EibAddr of Device or SubGroup has bus address.
	 * @return EibObj instance SubGroup or Device or null if there is no such object
	 */
	public final EibObj get(EibAddr addr) // fast indexed lookup method
	{
		// Looks up the index filled by registerAddress. Because EibAddr is a HashMap key, the
		// argument must be equal, under equals and hashCode, to the registered address.
		return (EibObj) addr2object.get(addr);
	}

	/**
	 * Pairs one handler with its context. Both notify methods catch every Throwable and log it, so
	 * one failing handler neither stops the others nor reaches the code that registered the
	 * object.
	 */
	private static class NotifyHandler
	{
		Project project;
		EibObjectsNotifyHandler handler;
		Object context;
		
		NotifyHandler(Project _project, EibObjectsNotifyHandler _handler, Object _context)
		{
			project = _project;
			handler = _handler;
			context = _context;
		}
		
		void notify(boolean add, EibObj obj)
		{
			try
			{
				if(add)
					handler.onAddEibObj(context, project, obj);
				else
					handler.onRemoveEibObj(context, project, obj);
			}
			catch(Throwable th)
			{
				log.error("APP runtime exception from notifyHandler: "+th.getMessage(), th);
			}
		}

		void notify(int modify_hint, EibObj obj)
		{
			try
			{
				handler.onModifyEibObj(context, project, obj, modify_hint);
			}
			catch(Throwable th)
			{
				log.error("APP runtime exception from notifyHandler: "+th.getMessage(), th);
			}
		}
	} // class NotifyHandler

	/**
	 * Created on first attach and guarded by the project lock.
	 */
	private transient LinkedList handlers = null;

	public synchronized void attachNotifyHandler(EibObjectsNotifyHandler handler, Object context)
	{
		// Handlers are matched by identity. Attaching one that is already present only replaces
		// its context, so each handler is called once per event.
		if(handlers == null)
		{
			handlers = new LinkedList();
		}
		else
		{
			for(Iterator iter = handlers.iterator(); iter.hasNext();)
			{
				NotifyHandler h = (NotifyHandler)iter.next();
				if(h.handler == handler)
				{
					h.context = context;
					return;
				}
			}
		}
		handlers.add(new NotifyHandler(this, handler, context));
	}

	public synchronized void detachNotifyHandler(EibObjectsNotifyHandler handler)
	{
		// Removes the first entry holding the same handler instance; unknown handlers are ignored.
		if(handlers == null)
			return;
		for(Iterator iter = handlers.iterator(); iter.hasNext();)
		{
			NotifyHandler h = (NotifyHandler)iter.next();
			if(h.handler == handler)
			{
				iter.remove();
				return;
			}
		}
	}

	private void notify(boolean add, EibObj obj)
	{
		Iterator iter = null;
		// Only taking the iterator happens under the project lock. The callbacks run after the
		// lock is released, so handlers do not run inside this method's lock.
		synchronized(this)
		{
			if(handlers == null)
				return;
			iter = handlers.iterator();
		}
		for(; iter.hasNext();)
		{
			NotifyHandler h = (NotifyHandler)iter.next();
			h.notify(add, obj);
		}
	}

	protected void notify(int modify_hint, EibObj obj)
	{
		// Same pattern for modifications; the hint is passed on to each handler.
		Iterator iter = null;
		synchronized(this)
		{
			if(handlers == null)
				return;
			iter = handlers.iterator();
		}
		for(; iter.hasNext();)
		{
			NotifyHandler h = (NotifyHandler)iter.next();
			h.notify(modify_hint, obj);
		}
	}

	/**
	 * Builds a new XStream for every save, load, storage read, storage write and import. Every
	 * type is denied first. Then null, primitives, arrays, the collection, map, entry, number,
	 * InetAddress, TimeZone and Calendar hierarchies, a few JDK value classes and the
	 * application's own package tree are allowed. Reading fails for any other class.
	 */
	private static XStream createXStream()
	{
		XStream xstream = new XStream(new Xpp3Driver());
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.addPermission(ArrayTypePermission.ARRAYS);
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypeHierarchy(Map.Entry.class);
		xstream.allowTypeHierarchy(Number.class);
		xstream.allowTypeHierarchy(InetAddress.class);
		xstream.allowTypeHierarchy(TimeZone.class);
		xstream.allowTypeHierarchy(Calendar.class);
		xstream.allowTypes(new Class[] { String.class, StringBuffer.class, StringBuilder.class,
				Date.class, UUID.class, Locale.class });
		xstream.allowTypesByWildcard(new String[] { "com.welrator.**" });
		// NO_REFERENCES with tree marshalling writes every object inline. An object reached twice
		// is written twice and read back as two separate copies.
		xstream.setMode(XStream.NO_REFERENCES);
		xstream.setMarshallingStrategy(new TreeMarshallingStrategy());
		
		// Custom converters handle InetAddress and InetSocketAddress values.
		xstream.registerConverter(new XStreamInetAddress());
		xstream.registerConverter(new XStreamInetSocketAddress());

		// These aliases are the element names in saved files; renaming one makes existing files
		// unreadable for that type.
		xstream.alias("EibProject", com.welrator.eib.Project.class);
		xstream.alias("Id", com.welrator.eib.ObjId.class);
		xstream.alias("Obj", com.welrator.eib.EibObj.class);
		xstream.alias("Link", com.welrator.eib.EibObjLink.class);
		xstream.alias("Container", com.welrator.eib.EibContainer.class);
		xstream.alias("Device", com.welrator.eib.Device.class);
		xstream.alias("DevObj", com.welrator.eib.DeviceObject.class);
		xstream.alias("DevObj2SubGrp", com.welrator.eib.DeviceObject2SubGroup.class);
		xstream.alias("MainGrp", com.welrator.eib.MainGroup.class);
		xstream.alias("MidGrp", com.welrator.eib.MidGroup.class);
		xstream.alias("SubGrp", com.welrator.eib.SubGroup.class);
		
		xstream.alias("Area", com.welrator.eib.Area.class);
		xstream.alias("Line", com.welrator.eib.Line.class);
		
		/* Load/Links */
		xstream.alias("VDevice", com.welrator.eib.VDevice.class);
		xstream.alias("VLink", com.welrator.eib.VLink.class);
		xstream.alias("LoadDef", com.welrator.eib.LoadDef.class);
		xstream.alias("Load", com.welrator.eib.Load.class);
		xstream.alias("Schedule", com.welrator.eib.Schedule.class);
		
		xstream.alias("Namespace", com.welrator.eib.Namespace.class);
		xstream.alias("Variable", com.welrator.eib.Variable.class);
		
		/* External Devices */
		xstream.alias("ExtDevice", com.welrator.eib.ExtDevice.class);
		xstream.alias("ExtDeviceGc", com.welrator.eib.ExtDeviceGlobalCache.class);
		xstream.alias("ExtDeviceModbus", com.welrator.eib.ExtDeviceModbus.class);
		xstream.alias("ExtDeviceMqtt", com.welrator.eib.ExtDeviceMqtt.class);
		xstream.alias("ExtService", com.welrator.eib.ExtService.class);
		xstream.alias("ExtServiceGcSerial", com.welrator.eib.ExtServiceGlobalCacheSERIAL.class);
		xstream.alias("ExtServiceGcRelay", com.welrator.eib.ExtServiceGlobalCacheRELAY.class);
		xstream.alias("ExtServiceGcIr", com.welrator.eib.ExtServiceGlobalCacheIR.class);
		xstream.alias("ExtServiceModbus", com.welrator.eib.ExtServiceModbus.class);
		xstream.alias("ExtServiceMqtt", com.welrator.eib.ExtServiceMqtt.class);
		
		xstream.alias("IrPulse", com.welrator.ir.IrPulse.class);
		xstream.alias("IrPulseSequence", com.welrator.ir.IrPulseSequence.class);
		xstream.alias("IrRemote", com.welrator.eib.IrRemote.class);
		xstream.alias("IrCommand", com.welrator.eib.IrCommand.class);
		xstream.alias("ConvMulti", com.welrator.eib.ConvMulti.class);
		xstream.alias("ConvNone", com.welrator.eib.ConvNone.class);
		xstream.alias("ConvBoolean", com.welrator.eib.ConvBoolean.class);
		xstream.alias("ConvLinear", com.welrator.eib.ConvLinear.class);
		xstream.alias("ConvLUT", com.welrator.eib.ConvLUT.class);
		xstream.alias("ConvLUT.Case", com.welrator.eib.ConvLUT.LUTCase.class);
		xstream.alias("TimeAbs", com.welrator.eib.TimeAbs.class);
		
		xstream.alias("ModbusDef", com.welrator.modbus.def.ModbusDef.class);
		xstream.alias("RegsBit", com.welrator.modbus.def.RegsBit.class);
		xstream.alias("RegBit", com.welrator.modbus.def.RegBit.class);
		xstream.alias("RegsInt", com.welrator.modbus.def.RegsInt.class);
		xstream.alias("RegInt", com.welrator.modbus.def.RegInt.class);
		xstream.alias("RegBits", com.welrator.modbus.def.RegBits.class);
		xstream.alias("ModbusConfig", com.welrator.modbus.def.ConfigParams.class);
		xstream.alias("ParamBool", com.welrator.modbus.def.ParamBool.class);
		xstream.alias("ParamInt", com.welrator.modbus.def.ParamInt.class);
		xstream.alias("SelectInt", com.welrator.modbus.def.ParamMultiInt.class);
		xstream.alias("OptionInt", com.welrator.modbus.def.ParamMultiItemInt.class);
		xstream.alias("Exports", com.welrator.modbus.def.Exports.class);
		xstream.alias("ModbusDefIO", com.welrator.modbus.def.ModbusIO.class);
		xstream.alias("ModbusOpS", com.welrator.modbus.def.ModbusOpSequence.class);
		xstream.alias("ModbusOpRead", com.welrator.modbus.def.ModbusOpRead.class);
		xstream.alias("ModbusOpCheck", com.welrator.modbus.def.ModbusOpCheck.class);
		xstream.alias("ModbusOpSet", com.welrator.modbus.def.ModbusOpSet.class);
		xstream.alias("ModbusDev", com.welrator.eib.ModbusDev.class);
		xstream.alias("ModbusDevIO", com.welrator.eib.ModbusDevIO.class);
		
		xstream.alias("MqttCli", com.welrator.eib.MqttCli.class);
		xstream.alias("MqttCliSub", com.welrator.eib.MqttCliSub.class);
		xstream.alias("MqttCliPub", com.welrator.eib.MqttCliPub.class);
		
		// VanDef adds its own settings, and the instance it returns is the one used from here on.
		xstream = VanDef.configXStream(xstream);
		
		return xstream;
	}

	/**
	 * Save EibProject into specified filename in XML form.
	 *
	 * @param filename
	 *            String contains path and filename for write EIB Project into.
	 * @throws IOException when cannot create/write file for save.
	 */
	public void saveProject(String filename)
			throws FileNotFoundException, IOException
	{
		// A fresh XStream is built per call. The writer uses UTF-8 and is closed in finally;
		// FileNotFoundException and other IOExceptions are logged as fatal and rethrown.
		XStream xstream = createXStream();
		OutputStreamWriter fout = null;
		try
		{
			fout = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
			// The version fields are updated before toXML, so the file carries them; version 7 is
			// saved as 8. The new values stay in memory even if the write then fails.
			this.version++;
			this.versionDate = System.currentTimeMillis();
			this.firmwareBus = com.welrator.eibbus.Version.getVersionFull();
			this.firmwareEib = com.welrator.eib.Version.getVersionFull();
			xstream.toXML(this, fout);
		}
		catch(FileNotFoundException fnfe)
		{
			log.fatal("Unable to save EIB Project: " + fnfe.getMessage());
			throw fnfe;
		}
		catch(IOException ioe)
		{
			log.fatal("Unable to save EIB Project: " + ioe.getMessage());
			throw ioe;
		}
		finally
		{
			if(fout != null)
				fout.close();
		}
	}

	/**
	 * Load EibProject from specified filename in XML form.
	 *
	 * @param filename
	 *            String contains path and filename to read EIB Project from.
	 * @return A brand new instance of EibProject
	 * @throws IOException when cannot read/create file for load.
	 */
	public static Project loadProject(String filename)
			throws FileNotFoundException, IOException
	{
		XStream xstream = createXStream();
		// A scratch project with id -1 serves as the root that XStream fills, so values from the
		// file overwrite its fields. The object returned is whatever fromXML yields for that root.
		Project result = new Project(-1, null);
		InputStreamReader fin = null;
		try
		{
			fin = new InputStreamReader(new FileInputStream(filename), "UTF-8");
			result.uuid = null; // clear UUID created in default constructor!
			result = (Project) xstream.fromXML(fin, result);
		}
		catch(FileNotFoundException fnfe)
		{
			log.fatal("Unable to load EIB Project: " + fnfe.getMessage());
			throw fnfe;
		}
		catch(IOException ioe)
		{
			log.fatal("Unable to load EIB Project: " + ioe.getMessage());
			throw ioe;
		}
		finally
		{
			if(fin != null)
				fin.close();
		}
		// After reading, the method creates a UUID if the file had none, runs postInit and
		// attaches all containers. It then creates every VLink before any event is sent.
		result.getProjectUUID();
		result.postInit();
		result.attach(null);
		
		/* Init All Links before Start Of Eib Project rention Controller */
		Iterator iter = result.getVLinks();
		while(iter.hasNext())
		{
			VLink link = (VLink)iter.next();
			if(!link.createLink())
				log.error("Unable to create LINK! "+link);
		}
		// Event 100 reaches the members of the containers that sendEvent walks.
		result.sendEvent(100, result); // Upper Application initialization here!
		if(log.isDebugEnabled())
			log.debug("=== LOADED EIB PROJECT ===\n" + result.toString() + "\n============================");
		// Except on Android, an EibTestTask is handed to EibTimer.schedule with a delay of 60 000.
		if(!Setup.isAndroid())
			EibTimer.getTimer().schedule(new EibTestTask(), 60*1000);
		return result;
	}
	
	public static Project loadProject(String filename, String persistentStorageFilePrefix) throws FileNotFoundException, IOException
	{
		// Storage is opened only after loading, because its file name comes from the UUID read
		// from the file.
		Project result = loadProject(filename);
		result._storageInit(persistentStorageFilePrefix);
		return result;
	}

	/**
	 * Returns name of Project.
	 *
	 * @return Name of Project.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set new name for Project (used in Save/Load methods)
	 *
	 * @param name
	 *            Name of Project
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Static: setting it through any Project changes openConnection for every Project in the JVM.
	 */
	private static transient EibConnectionFactory eibConnectionFactory = null;
	
	public void setEibConnectonFactory (EibConnectionFactory eibConnectionFactory) {
		Project.eibConnectionFactory = eibConnectionFactory;
	}
	
	public EibConnection openConnection()
	{
		// A registered factory replaces discovery completely, and its result, null included, is
		// returned as it is.
		if (eibConnectionFactory != null)
			return eibConnectionFactory.openConnection();
		EibConnection con = null;
		try
		{
			// Each discovered interface is tried in order. The first connection whose
			// getSupportedEmiTypes has bit value 1 set and that accepts setActiveEmiType(1) is
			// returned; rejected connections are closed. Any exception closes the current
			// connection and ends the search with null, and running out of interfaces also returns
			// null.
			EibInterface [] ifaces = EibBus.findInterfaces();
			for(int i=0; ifaces!=null && i<ifaces.length; i++)
			{
				EibInterface iface = ifaces[i];
				log.info("Found EIB Interface: "+iface.getName());
				con = iface.connect();
				if(con instanceof EibConnectionImpl)
					((EibConnectionImpl)con).setCloseIfNoPower(true); // USB-_ibConnection specific!!!!
				
				// now try set EMI1 active mode, according to BUS Controllers!
				if((con.getSupportedEmiTypes() & 1) != 0)
				{
					if(con.setActiveEmiType(1))
						return con;
					else
					{
						log.error("Unable to set Active EMI Type to EMI1! Close Connection!");
						con.close();
						con = null;
					}
				}
				else
				{
					log.debug("EMI1 is not supported! Close connection!");
					con.close();
					con = null;
				}
			}
		} catch(Exception e)
		{
			log.error("Unable to open connection: "+e.getMessage(), e);
			if(con != null)
			{
				try
				{
					con.close();
				} catch(Exception dummie)
				{
				}
				con = null;
			}
		}
		return con;
	}
	
	/**
	 * Prints the stack frames of every live thread to standard output, each block preceded by an
	 * info log line. Thread names are not printed, and any failure is only logged.
	 */
	private static void dumpThreadStates() {
		try {
			Map states = Thread.getAllStackTraces();
			for(Iterator iter = states.values().iterator();
			iter != null && iter.hasNext();) {
				StackTraceElement [] traces = (StackTraceElement [])iter.next();
				log.info("============== Active Thread StackTrace ==============");
				for(int i=0; traces!=null && i<traces.length; i++)
					System.out.println(traces[i].toString());
			}
		}
		catch(Throwable th) {
			log.error("Unable to dump thread states!", th);
		}
	}

	/**
	 * Manual test driver whose optional arguments are the project file, the storage prefix and a
	 * save file. It loads the project, hooks test consumer and producer objects to fixed object
	 * ids, builds a demo control system, saves a copy, starts the project with auto-reconnect and
	 * then reacts to keys read from standard input.
	 */
	public static void main(String[] args)
	{
		String testFile = "/tmp/EIB_DB/sample.prj.xml";
		if(args.length > 0)
			testFile = args[0];
		String storagePrefix = args.length > 1 ? args[1] : "/tmp/EIB_DB/pstorage";
		String saveFile = args.length > 2 ? args[2] : "/tmp/tst.xml";

		Project test = null;
		try
		{
			test = loadProject(testFile);
			// Storage is opened after loading, for the same reason as in loadProject(String,
			// String).
			test._storageInit(storagePrefix);

			System.out.println("=LOADED PROJECT========");
			System.out.println(test.toString());
			System.out.println("\n");
		} catch(IOException e)
		{
			e.printStackTrace();
			return;
		}

		TestConsumer tstConsumer = new TestConsumer();
		DeviceObject devObj = (DeviceObject) test.get(new ObjId(557240));
		// An id that is not in the loaded project only prints a message, and the driver continues.
		if(devObj != null)
		{
			devObj.addConsumer(tstConsumer);
		}
		else
		{
			System.out.println("No DeviceObject with this ID");
		}

		TestProducer tstProducer = new TestProducer();
		devObj = (DeviceObject) test.get(new ObjId(557242));
		if(devObj != null && devObj.isConsumer())
		{
			tstProducer.addConsumer(devObj.getConsumer());
			System.out.println("Add consumer " + devObj.getDisplayName()
					+ " to the testProducer!");
		}
		else
		{
			System.out.println("No DeviceObject with this ID");
		}

		DeviceObject roomTemperature = (DeviceObject) test.get(new ObjId(69324)); // Room
		// 1.1
		// Temperature
		// DeviceObject
		// ( [Temperature
		// Sensor]
		// )
		DeviceObject upDownCtrl = (DeviceObject) test.get(new ObjId(71340)); // Valve
		// Ctrl
		// Temperature
		// Bathroom
		// /
		// [x]
		// Up
		// /
		// Down
		DeviceObject heaterLoad = (DeviceObject) test.get(new ObjId(557242)); // Valve
		// 1
		// Bathroom
		// /
		// [Load]
		// P1
		// 100
		DeviceObject coolerLoad = (DeviceObject) test.get(new ObjId(557278)); // Valve
		// Bathroom
		// /
		// [Load]
		// P2
		// 100
		try {
			CtrlDemo.createControlSystem(test,
					upDownCtrl,
					roomTemperature,
					heaterLoad,
					coolerLoad);
		} catch (EibException ex) {
			ex.printStackTrace();
		}

		try
		{
			test.saveProject(saveFile);
		} catch(FileNotFoundException ex)
		{
			ex.printStackTrace();
		} catch(IOException ex)
		{
			ex.printStackTrace();
		}

		// A failed start dumps all thread stacks and returns without stopping anything.
		if(!test.start(true))
		{
			System.out.println("Unable to start Worker Thread!");
				dumpThreadStates();
			return;
		}

		try
		{
			for(;;)
			{
				int b;
				try
				{
					b = System.in.read();
				} catch(IOException ioe)
				{
					break;
				}
				// q, x, Q or X ends the loop and stops the project. p polls the room temperature
				// object. 1, 2, 3 and s push a Double, two Strings and an Integer through the test
				// producer.
				if(b == 'q' || b == 'x' || b == 'Q' || b == 'X')
					break;
				if(b == 'p')
				{
					if(roomTemperature != null)
					{
						roomTemperature.pollData();
					}
				}
				if(b == '1')
					tstProducer.set(new Double(128.128));
				if(b == '2')
					tstProducer.set(new String("128.128"));
				if(b == '3')
					tstProducer.set(new String("true"));
				if(b == 's')
					tstProducer.set(new Integer(128));
			}
			test.stop();
		} catch(Exception e)
		{
			e.printStackTrace();
			test.stop();
		}

		// After stopping, three sample keys are printed and rewritten, the third with null, which
		// deletes or shadows it as storageSet decides; then storage is flushed.
		System.out.println("baba.yaga=" + test.storageGet("baba.yaga"));
		System.out.println("baba.int=" + test.storageGet("baba.int"));
		System.out.println("baba.dbl=" + test.storageGet("baba.dbl"));
		test.storageSet("baba.yaga", "Garga Roshava");
		test.storageSet("baba.int", new Integer(123));
		test.storageSet("baba.dbl", null);

		try
		{
			test.storageFlush();
		} catch(Exception e)
		{
			e.printStackTrace();
		}
		
		dumpThreadStates();
	}

	/**
	 * A queued outgoing request; null data means a group read request instead of a write.
	 */
	private static class WaitSend
	{
		EibAddr addr;
		EibData data;

		WaitSend(EibAddr _addr, EibData _data)
		{
			addr = _addr;
			data = _data;
		}
	}

	/**
	 * Owns the bus loop. As the HandlerData it receives frames in onData on the connection's
	 * thread, while run consumes them on the worker thread. Both queues are guarded by syncWakeup,
	 * whose notify wakes a waiting loop.
	 */
	private class Worker implements Runnable, HandlerData
	{
		/**
		 * new Integer(0) creates a distinct object, so this monitor is not shared the way a cached
		 * Integer.valueOf(0) would be.
		 */
		Integer syncWakeup = new Integer(0);
		LinkedList receivedMessages = new LinkedList();
		LinkedList waitSendMessages = new LinkedList();

		boolean autoReconnect = false;
		/**
		 * Set true at the top of run and false at its end; stop clears it so that the loop exits
		 * at its next check.
		 */
		boolean running = false;
		
		Worker(boolean autoReconnect)
		{
			this.autoReconnect = autoReconnect;
			// Prepares the connection that start already opened, before the thread starts. It
			// reprograms the interface address, registers this worker as the data handler,
			// switches to mode 2 (MODE_LINK) and applies the stored rate and send delay. With no
			// connection nothing is done, and run's idle pass handles it.
			if(con != null)
			{
				try
				{
					BCU.clrAllAddrs(con);
					Thread.sleep(100);
					BCU.getMaskVer(con);
					Thread.sleep(100);
					con.setLocalAddress(getEibLocalAddress(), true);
					Thread.sleep(100);
				}
				catch(IOException ex)
				{
					log.error("Unable to Clear EIB Addresses!", ex);
				} catch(InterruptedException ie)
				{
					log.error("Thread is interrupted!");
				}
				con.addDataHandler(this);
				con.setActiveMode(2); // MODE_LINK
				con.setTransmissionRate((int)getEibTransmissionRate());
				con.setSendDelay(getEibSendDelay());
			}
		}
		
		public synchronized boolean isRunning()
		{
			return running;
		}

		public void run()
		{
			synchronized(this)
			{
				running = true;
			}
			// Counts idle passes while disconnected. A reconnect is tried when the count reaches
			// zero; with passes about a second apart, that is roughly every five seconds.
			int reconnectIdleTimeout = 5; // on 1 second Idle is 5 sec
			// reconnect...
			log.fatal("Starting...");
			ProjectShell.registerProject(Project.this);
			synchronized(syncWakeup)
			{
				receivedMessages.clear();
				waitSendMessages.clear();
			}

			// Idle callbacks are cleared before events 1 and 10 or 11 go out, so only callbacks
			// registered from this point on run.
			unregisterIdleAll();
			sendEvent(1, Project.this);
			// Event 10 is sent when the connection is up, 11 when it is not.
			if(con != null && con.isConnected())
				sendEvent(10, Project.this);
			else
				sendEvent(11, Project.this);
			log.info("Started!");
			boolean doIdleTask = false;
			long lastIdleTask = System.currentTimeMillis();
			// Each pass takes at most one received frame, or else one queued send, or else waits;
			// received frames are served before sends. When idle work is due, it runs before that
			// pass's frame or send.
			while(running && !Thread.interrupted())
			{
				LPDU curReceived = null;
				WaitSend curToSend = null;
				
				// Math.abs keeps the delta non-negative if the clock is set back. Example: last
				// idle at 10 000 ms and now 10 400 gives 400, so idle is not due and the loop may
				// wait up to 600 ms.
				long idleDelta =
					Math.abs(System.currentTimeMillis() - lastIdleTask);
				if (idleDelta >= 1000)
					doIdleTask = true;
				else
					doIdleTask = false;
				
				synchronized(syncWakeup)
				{
					if(!receivedMessages.isEmpty())
					{
						curReceived = (LPDU) receivedMessages.removeFirst();
					}
					else if(waitSendMessages.isEmpty())
					{
						try
						{
							// The loop waits only when both queues are empty and idle is not yet
							// due. If idle is due, the pass goes straight on to the idle work.
							if(!doIdleTask)
							{
								syncWakeup.wait(1000 - idleDelta);
								doIdleTask = true;
								// After a timeout or a notify, the pass starts over, so the queues
								// and the idle timer are checked again.
								continue; // yes, check idle
							}
						} catch(InterruptedException ie)
						{
							log.warn("Thread is Interrupted!");
							// An interrupt ends the main loop; stop relies on this to finish the
							// worker.
							break; // important!
						}
					}
					else
					{
						curToSend = (WaitSend) waitSendMessages.removeFirst();
					}
				}
				
				if(doIdleTask)
				{
					// check connection state, close if needed!
					if(con != null)
					{
						// A connection is dropped when it is no longer connected or has left mode
						// 2 (MODE_LINK).
						boolean recon = false;
						if(!con.isConnected())
						{
							recon = true;
						}
						else if(con.getActiveMode() != 2) // MODE_LINK
						{
							log.info("EIB Connection active mode is NOT MODE_LINK! Force reconnect!");
							recon = true;
						}
						
						if(recon)
						{
							if(log.isDebugEnabled())
								log.debug("Idle: try to gracefully close EIB connection!");
							// The handler is removed before closing, so this connection queues no
							// more frames. The link is then closed, event 11 sent, con cleared and
							// the EibNet server detached.
							con.removeDataHandler(this);
							try
							{
								con.close();
							} catch(Exception dummye)
							{
							}
							sendEvent(11, Project.this);
							con = null;
							if(eibNetServer != null)
								eibNetServer.setEib(null);
							if(log.isDebugEnabled())
								log.debug("Idle: gracefully close EIB connection! DONE!");
							// Resetting the count means the first reconnect attempt comes five
							// idle passes after the drop.
							reconnectIdleTimeout = 5;
						}
					}

					if(con == null)
					{
						// Without autoReconnect, a lost connection ends the worker.
						if(!autoReconnect)
						{
							log.info("Idle task detects that EibConnection is closed & autoReconnect=false -> Stop Worker!");
							break; // main while(...)
						}
						// Example: 5 counts down through 4, 3, 2, 1 to 0, so the fifth idle pass
						// without a connection calls openConnection, and the count restarts at 5.
						if(--reconnectIdleTimeout <= 0)
						{
							reconnectIdleTimeout = 5;
							con = openConnection();
							if(con != null)
							{
								try
								{
									BCU.clrAllAddrs(con);
									try
									{
										Thread.sleep(100);
									} catch(InterruptedException ex)
									{
										log.warn("Thread is Interrupted!");
										// This break leaves the main while loop and ends the
										// worker, because the enclosing try is not a loop.
										break; // important!
									}
									BCU.getMaskVer(con);
									try
									{
										Thread.sleep(100);
									} catch(InterruptedException ex)
									{
										log.warn("Thread is Interrupted!");
										break; // important!
									}
									con.setLocalAddress(getEibLocalAddress(), true);
									try
									{
										Thread.sleep(100);
									} catch(InterruptedException ex)
									{
										log.warn("Thread is Interrupted!");
										break; // important!
										}
								} catch(IOException ex)
								{
									if(log.isDebugEnabled())
										log.warn("Unable to Clear old EIB Addresses and set new one on fresh EIB connection! Close connection, we will try again after 5 idle cycles!", ex);
									else
										log.warn("Unable to Clear old EIB Addresses and set new one on fresh EIB connection! Close connection, we will try again after 5 idle cycles!");
									try
									{
										con.close();
									} catch(Exception dummye)
									{
									}
									con = null;
									// continue starts a new pass, so the idle callbacks and the
									// storage and log tasks are skipped after a failed reconnect.
									continue;
								}
								con.addDataHandler(this);
								// A link that refuses mode 2 is closed and its handler removed;
								// the next attempt comes five idle passes later.
								if(!con.setActiveMode(2)) // MODE_LINK
								{
									log.warn("Unable to set EIB active mode to MODE_LINK! Close connection, we will try again after 5 idle cycles!");
									try
									{
										con.close();
									} catch(Exception dummye)
									{
									}
									con.removeDataHandler(this);
									con = null;
									continue;
								}
								con.setTransmissionRate((int)getEibTransmissionRate());
								con.setSendDelay(getEibSendDelay());
								// On success, event 10 is sent and the EibNet server receives the
								// new connection.
								sendEvent(10, Project.this);

								if(eibNetServer != null)
								{ // Update EibNetServer!
									eibNetServer.setEib(con);
								}
							}
						}
					}

					// The timestamp is taken before executeIdle, so the one-second period is
					// measured from the start of the idle work, not its end.
					lastIdleTask = System.currentTimeMillis();
					executeIdle();
					// Storage flushing and log rolling are driven from this idle pass, so they run
					// only while the worker runs.
					_storageTask();
					_loggerTask(); // flush & Rolling Log files
				}

				if(curReceived != null)
				{
					// Only frames addressed to a registered SubGroup are acted on. The APCI value
					// selects read request, read response or write, and other values are ignored.
					// Application exceptions are logged, and the loop continues.
					EibObj dstObj = get(curReceived.dstAddr);
					if(dstObj instanceof SubGroup)
					{
						SubGroup dstSubGroup = (SubGroup) dstObj;
						try
						{
							switch(curReceived.npdu.apci)
							{
							case 0: // group value read
								dstSubGroup.onReadRequest();
								break;
							case 64: // group value response
								dstSubGroup.onReadResponse(new EibDataRaw(
										curReceived.npdu));
								break;
							case 128: // group value write
								dstSubGroup.onWrite(new EibDataRaw(
										curReceived.npdu));
								break;
							default:
								break; // Nothing to do
							}
						} catch(Throwable e)
						{
							log.error("Exception in Application Level: " + e.getMessage(), e);
						}
					}
					curReceived = null;
				}

				if(curToSend != null)
				{
					// Sends are not retried; with the link down, the request is logged and
					// dropped.
					if(con != null && con.isConnected())
					{
						try
						{
							if(curToSend.data != null)
							{
								if(log.isDebugEnabled())
									log.debug("Project > EIB["+curToSend.addr+"] := "+curToSend.data);
								con.groupValueWrite(curToSend.addr, curToSend.data);
							}
							else
							{
								if(log.isDebugEnabled())
									log.debug("Project > EIB["+curToSend.addr+"] read request!");
								con.groupValueReadRequest(curToSend.addr);
							}
						} catch(Throwable e)
						{
							log.error("Exception sending to EIB: " + e.getMessage(), e);
						}
					}
					else
					{
						log.info("EIB Connection is Down! Skip sending data on bus!");
					}
					curToSend = null;
				}
			}
			// On exit the project is unregistered, the flag cleared and both queues emptied, so
			// any frames or sends still pending are discarded.
			ProjectShell.unregisterProject(Project.this);
			synchronized(this)
			{
				running = false;
			}
			synchronized(syncWakeup)
			{
				receivedMessages.clear();
				waitSendMessages.clear();
			}
			log.info("Stopped!");
		}

		public boolean onData(LPDU message)
		{
			// Runs on the connection's thread. It accepts a frame only while running, only a data
			// or extended data frame whose NPDU carries data, and only one sent to a group
			// address. True means the frame was queued and the loop woken; false means the frame
			// was left alone.
			if(running && (message.isDataFrame() || message.isExtDataFrame())) {
				if(message.npdu.isData())
				{
					if(!message.dstAddr.isGroupAddress())
						return false;
					synchronized(syncWakeup)
					{
						receivedMessages.addLast(message);
						syncWakeup.notify();
					}
					return true;
				}
			}
			return false;
		}
		
		public boolean writeGroupData(EibAddr addr, EibData data) // asynchronous bus access
		{
			// Asynchronous: true means the request was queued, not that it reached the bus. With
			// no connected link, false is returned and nothing is queued.
			if(con == null || !con.isConnected())
				return false;
			synchronized(syncWakeup)
			{
				waitSendMessages.addLast(new WaitSend(addr, data));
				syncWakeup.notify();
			}
			return true;
		}
		
		public boolean readGroupDataRequest(EibAddr addr)  // asynchronous bus access
		{
			// Same as writeGroupData, but queues a WaitSend with null data as a read request.
			if(con == null || !con.isConnected())
				return false;
			synchronized(syncWakeup)
			{
				waitSendMessages.addLast(new WaitSend(addr, null));
				syncWakeup.notify();
			}
			return true;
		}
	} // class Worker

	/**
	 * The bus connection shared by start, stop, the setters and the worker; the worker also
	 * replaces it when it reconnects.
	 */
	private transient EibConnection con = null;
	private transient Worker worker = null;
	private transient Thread workerThread = null;
	/**
	 * Created on the first start and kept across stops. It receives the current connection on
	 * start and on reconnect, and null when the link drops and on stop.
	 */
	private transient EibNetServer2 eibNetServer = null;
	/**
	 * Built anew on every start and dropped on stop.
	 */
	private transient Scheduler scheduler = null;
	private transient BacNetServer bacNetServer = null;

	/**
	 * start entire EibProject, if not already started. Starts Connection
	 * Worker Thread, enable reconnect on communication faults.
	 *
	 * @param autoReconnect
	 *            if true, we can stop Eib Project only explicitly. if false, in
	 *            case of communication fault Eib Project will be stoped!
	 * @return true if all is good and started or false on unrecoverable error.
	 */
	public final synchronized boolean start(boolean autoReconnect)
	{
		// Synchronized as a whole. A running project returns true at once; otherwise start opens a
		// connection first.
		if(log.isDebugEnabled())
			log.debug("EibProject.start() is called!");

		if(isRunning())
		{
			if(log.isDebugEnabled())
				log.debug("EibProject.start(): project is already running!");
			return true; // already started
		}

		rtLogCtrl(1, null);
		
		con = openConnection();
		// Without autoReconnect, a failed open returns false. With autoReconnect, start continues
		// and the worker keeps retrying from its idle pass.
		if(!autoReconnect && (con == null || !con.isConnected()))
		{
			rtLogCtrl(2, null);
			if(log.isDebugEnabled())
				log.debug("EibProject.start(): project cannot be started! autoReconnect is false! and connectoin cannot be estabilished!");
			return false;
			}
		// Start Eib Net Server
		if(eibNetServer == null)
		{
			// The EibNet and BACnet servers are created once and reused on later starts. The
			// EibNet server receives the current connection, which may be null.
			eibNetServer = new EibNetServer2Impl(); // Eib Net Server Factory!!!
		}
		eibNetServer.setEib(con);

		if(bacNetServer == null)
			bacNetServer = new BacNetServer(this);
		
		/* Init All Links before Start Of Eib Project unsetion Controller */
		Iterator iter = getVLinks();
		// Every VLink is created before the worker starts. loadProject does the same, so each
		// link's createLink runs at load and again at each start.
		while(iter.hasNext())
		{
			VLink link = (VLink)iter.next();
			if(!link.createLink())
				log.error("Unable to create LINK! "+link);
		}

		// The Worker constructor programs the connection before the thread exists. running becomes
		// true only when the thread enters run, so isRunning can still be false right after start
		// returns.
		worker = new Worker(autoReconnect);
		workerThread = new Thread(worker, "Project.Worker");
		workerThread.start();

		// A new Scheduler is built on each start. The RMI registry then starts, and the two
		// servers start only if storage has them enabled.
		scheduler = new Scheduler(this);
		scheduler.start();

		rmiStart(-1); // auto-detect free port;

		if(getEibNetServerEnabled())
			eibNetServer.start();
		
		if(getBacNetServerEnabled())
			bacNetServer.start();
		
		rtLog(0, this, "Project( '"+getName()+"' ).START");
		
		if(log.isDebugEnabled())
			log.debug("EibProject.start() Done!");

		return true;
	}

	/**
	 * stop entire EibProject, if started. Close Connection Worker Thread, do
	 * not reconnect on communication faults.
	 *
	 * @return true if all is good and stopped;
	 */
	public final boolean stop()
	{
		// Not synchronized as a whole. The scheduler, the EibNet and BACnet servers and the RMI
		// registry are stopped before the worker is checked. If the worker was running, the link
		// is then switched to mode 4 and closed, the thread interrupted and joined, event 2 sent,
		// storage flushed, EibTimer shut down and the runtime loggers told.
		if(log.isDebugEnabled())
			log.debug("EibProject.stop() is called!");

		if(scheduler != null)
		{
			scheduler.stop();
			scheduler = null;
		}

		if(eibNetServer != null)
		{
			eibNetServer.setEib(null);
			eibNetServer.stop();
		}

		if(bacNetServer != null)
			bacNetServer.stop();
		
		rmiStop();

		synchronized(this)
		{
			// Without a running worker, stop returns true here, after the servers and the
			// scheduler have already been stopped.
			if(worker == null)
				return true;
			if(!worker.isRunning())
				return true;
			// Clearing the flag makes the loop leave at its next check; the interrupt below wakes
			// it from a wait or sleep.
			worker.running = false;
		}

		rtLog(0, this, "Project( '"+getName()+"' ).STOP");
		
		try
		{
			if(con != null)
			{
				if(log.isDebugEnabled())
					log.debug("EibProject.stop(): Switch EIB Connection to MODE_APPLICATION.");
				con.setActiveMode(4); // MODE_APPLICATION
			}
		} catch(Exception e)
		{
			log.error("EibProject.stop(): Exception when switching EIB Conection to MODE_APPLICATION.", e);
		}
		if(con != null)
		{
			if(log.isDebugEnabled())
				log.debug("EibProject.stop(): Closing EIB Connection.");
			// Closing before the join means that any pass still running meets a closed link.
			con.close();
		}
		if(log.isDebugEnabled())
			log.debug("EibProject.stop(): Stoping worker thread.");

		try
		{
			workerThread.interrupt();
			// join has no timeout, so stop waits for as long as the loop's current step takes.
			workerThread.join(); // wait for termination
		} catch(Exception e)
		{
			log.error("Error stopping worker thread! " + e, e);
		}
		synchronized(this)
		{
			worker = null;
			workerThread = null;
		}
		// con is cleared only after the worker thread has ended, so the loop does not see it
		// vanish while stopping.
		con = null;

		/* Upper Layer (Application) Cleanup before EibProject stop!!! */
		if(log.isDebugEnabled())
			log.debug("EibProject.stop(): Sending CTRL_Stop event to all components.");
		// Event 2 is sent only after the worker has ended, so no bus traffic is handled while
		// components clean up.
		sendEvent(2, this);

		if(log.isDebugEnabled())
			log.debug("EibProject.stop(): Flushing persistent storage.");
		try
		{
			storageFlush(); // IMMEDIATELY UPDATE linker file!!!
		} catch(IOException ioe)
		{
			log.error("Error flushing persistent storage: "+ioe.getMessage(), ioe);
		}
		
		if(log.isDebugEnabled())
			log.debug("EibProject.stop(): Shutdown EIB Timers.");
		EibTimer.shutdownTimer(); // cancel all upper EibTimer Jobs

		rtLogCtrl(2, null);
		if(log.isDebugEnabled())
			log.debug("EibProject.stop() Done!");

		return true;
	}

	/**
	 * Test isactive signal (EibProject.start() called - worker thread is
	 * started).
	 *
	 * @return true if all is started and working.
	 */
	public final synchronized boolean isRunning()
	{
		// True only while a worker exists and its thread has set running. Between start creating
		// the worker and the thread entering run, this is false.
		return worker != null && worker.isRunning();
	}

	public final synchronized boolean writeGroupData(SubGroup group,
			EibData data)
	{
		// A null group or null data gives false. While running, the address is queued on the
		// worker and true is returned; the worker's own boolean, which is false when the link is
		// down, is not passed on.
		if(group == null || data == null)
			return false;
		if(isRunning())
		{
			EibAddr addr = group.getGroupAddress();
			worker.writeGroupData(addr, data);
			return true;
		}
		else
		{
			return false;
		}
	}

	public final synchronized boolean readGroupDataRequest(SubGroup group)
	{
		// Same as writeGroupData, for a group read request.
		if(group == null)
			return false;
		if(isRunning())
		{
			EibAddr addr = group.getGroupAddress();
			worker.readGroupDataRequest(addr);
			return true;
		}
		else
		{
			return false;
		}
	}

	public final DeviceConnection connectToDevice(Device dev, boolean keepAlive) throws IOException
	{
		// A null device throws NullPointerException; otherwise the device's address is passed on.
		if(dev == null)
			throw new NullPointerException("dev == null");
		return connectToDevice(dev.getAddress(), keepAlive);
	}
	
	public final synchronized DeviceConnection connectToDevice(EibAddr addr, boolean keepAlive) throws IOException
	{
		// Null and group addresses are refused with NullPointerException. A stopped project, or a
		// missing or unconnected link, gives IOException; otherwise the connection opens the
		// device session.
		if(addr == null)
			throw new NullPointerException("dev.EibAddr == null");
		if(addr.isGroupAddress())
			throw new NullPointerException("EibAddr is group address!");

		if(!isRunning())
			throw new IOException("project is not running!");

		if(con == null || !con.isConnected())
			throw new IOException("EibConnection is not valid, or is not connected!");

		return con.connectToDevice(addr, keepAlive);
	}

	/**
	 * Hint of the last delivered event; -1 before the first.
	 */
	private transient long prevEventHint = -1;

	public void sendEvent(int event, Object data)
	{
		// Builds a strictly increasing hint: the current time in ms, or the last hint plus one if
		// the clock has not moved on. Example: last hint 5000 with the clock at 5000 gives 5001.
		long hint;
		synchronized(this)
		{
			hint = System.currentTimeMillis();
			if(hint <= prevEventHint)
				hint = prevEventHint + 1;
		}
		sendEvent(hint, event, data);
	}

	protected void sendEvent(long hint, int event, Object data)
	{
		// A hint that is not newer than the last delivered one is dropped, so each hint is
		// delivered at most once.
		synchronized(this)
		{
			if(hint <= prevEventHint)
				return;
			prevEventHint = hint;
		}

		/* Get Areas */
		Iterator iter = getAreas();
		for(; iter != null && iter.hasNext();)
		{
			// Members are told in a fixed order: areas, main groups, virtual devices, namespaces,
			// load definitions, external devices, then serial, Modbus, MQTT and VanDef entries. IR
			// remotes and links get no event. Each member's exception is logged, and the walk goes
			// on.
			Area area = (Area) iter.next();
			try
			{
				area.onCtrl(hint, event, data);
			}
			catch(Throwable th)
			{
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}
		/* Get Groups */
		iter = getGroups();
		for(; iter != null && iter.hasNext();)
		{
			MainGroup group = (MainGroup) iter.next();
			try
			{
				group.onCtrl(hint, event, data);
			}
			catch(Throwable th)
			{
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}
		/* Get VDevices */
		iter = getVDevices();
		for(; iter != null && iter.hasNext();)
		{
			VDevice vdev = (VDevice) iter.next();
			try
			{
				vdev.onCtrl(hint, event, data);
			}
			catch(Throwable th)
			{
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}

		iter = getNamespaces();
		for(; iter != null && iter.hasNext();)
		{
			Namespace namespace = (Namespace) iter.next();
			try
			{
				namespace.onCtrl(hint, event, data);
			}
			catch(Throwable th)
			{
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}

		iter = getLoadDefs();
		for(; iter != null && iter.hasNext();)
		{
			LoadDef loadDef = (LoadDef) iter.next();
			try
			{
				loadDef.onCtrl(hint, event, data);
			}
			catch(Throwable th)
			{
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}
		
		iter = getExtDevices();
		for(; iter != null && iter.hasNext();)
		{
			ExtDevice extdev = (ExtDevice) iter.next();
			try
			{
				extdev.onCtrl(hint, event, data);
			}
			catch(Throwable th)
			{
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}
		
		iter = getSerialComms();
		for(; iter != null && iter.hasNext();)
		{
			SerialComm sc = (SerialComm) iter.next();
			try
			{
				sc.onCtrl(hint, event, data);
			}
			catch(Throwable th)
			{
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}

		iter = getModbusDevs();
		for(; iter != null && iter.hasNext();)
		{
			ModbusDev md = (ModbusDev) iter.next();
			try
			{
				md.onCtrl(hint, event, data);
			}
			catch(Throwable th)
			{
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}

		iter = getMqttClis();
		for(; iter != null && iter.hasNext();)
		{
			MqttCli md = (MqttCli) iter.next();
			try
			{
				md.onCtrl(hint, event, data);
			}
			catch(Throwable th)
			{
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}
		
		iter = getVantages();
		for(; iter != null && iter.hasNext();)
		{
			VanDef vd = (VanDef) iter.next();
			try
			{
				vd.onCtrl(hint, event, data);
			}
			catch(Throwable th)
			{
				log.error("sendEvent error on upper layer: "+th.getMessage(), th);
			}
		}
	} // send Event!

	/**
	 * Lock object for idleRegistry and the two pending lists.
	 */
	private transient String idleMutex = "IdleMutex";
	/**
	 * Set to null while executeIdle runs. That null tells registerIdle and unregisterIdle to queue
	 * their change until the pass ends.
	 */
	private transient HashSet<CtrlIface> idleRegistry = new HashSet<CtrlIface>(128);
	private transient LinkedList<CtrlIface> idle4Add = new LinkedList<CtrlIface>();
	private transient LinkedList<CtrlIface> idle4Del = new LinkedList<CtrlIface>();

	public void registerIdle(CtrlIface iface)
	{
		// A queued add cancels a pending delete of the same callback, so the last call wins.
		synchronized(idleMutex)
		{
			if(idleRegistry != null)
			{
				idleRegistry.add(iface);
			}
			else
			{
				// here delayed add-del idle from executeIdle task!!!!
				idle4Del.remove(iface);
				idle4Add.add(iface);
			}
		}
	}

	public void unregisterIdle(CtrlIface iface)
	{
		// Mirror of registerIdle: a queued delete cancels a pending add.
		synchronized(idleMutex)
		{
			if(idleRegistry != null)
			{
				idleRegistry.remove(iface);
			}
			else
			{
				idle4Del.add(iface);
				idle4Add.remove(iface);
			}
		}
	}

	private void unregisterIdleAll()
	{
		synchronized(idleMutex)
		{
			// run calls this before the start events. It throws if reached during an idle pass,
			// while the registry is taken out.
			if(idleRegistry == null)
				throw new NullPointerException("BUG! BUG! BUG! Cannot call unregisterIdleAll() from idle function!!!!!");
			idleRegistry.clear();
		}
	}
	
	
	private transient long idleCallsCount = 0;
	private transient long idleCallsTime = 0;

	private void executeIdle()
	{
		// copy registry & startup
		long start = System.currentTimeMillis();
		HashSet<CtrlIface> ir;
		// The registry is taken out under the lock and run outside it, so callbacks may register
		// or unregister others without deadlock; those changes are applied after the pass.
		synchronized(idleMutex)
		{
			ir = idleRegistry;
			idleRegistry = null;
		}
		
		for(Iterator<CtrlIface> iter = ir.iterator(); iter.hasNext();)
		{
			CtrlIface ci = iter.next();
			try
			{
				// A callback that returns false is dropped; one that throws is logged and stays
				// registered.
				if(!ci.onIdle())
					iter.remove();
			}
			catch(Throwable th)
			{
				log.error("executeIdle error on upper layer: "+th.getMessage(), th);
			}
		}

		synchronized(idleMutex)
		{
			idleRegistry = ir;
			// Deletes are applied before adds. Example: a callback unregistered and then
			// registered during the pass ends up registered, because registerIdle also removed it
			// from idle4Del.
			for(CtrlIface ci : idle4Del)
				idleRegistry.remove(ci);
			for(CtrlIface ci : idle4Add)
				idleRegistry.add(ci);
			idle4Del.clear();
			idle4Add.clear();
		}
		
		long end = System.currentTimeMillis();
		idleCallsTime += end-start;
		idleCallsCount++;
		// Every 250th call logs the totals: 250 calls taking 5000 ms in all print Time=5s and
		// Avg=20ms/call.
		if(idleCallsCount%250 == 0 && log.isInfoEnabled())
			log.info("Idle Cnt="+idleCallsCount+" Time="+(idleCallsTime/1000)+"s Avg="+(idleCallsTime/idleCallsCount)+"ms/call");
	}

	// ==========================================================================

	private static class UIVDeviceIterator implements Iterator
	{
		/**
		 * Look-ahead filter over the virtual-device container that yields only VDevices whose
		 * wrapped device is a UIComponent. hasNext, next and remove follow the same rules as
		 * LinksFilterIterator, and a VDevice with no wrapped device raises NullPointerException.
		 */
		Iterator iter;
		VDevice curNext = null;
		
		UIVDeviceIterator(Iterator _iter)
		{
			iter = _iter;
		}
		
		public boolean hasNext()
		{
			if(curNext == null)
				curNext = filterNext();
			return curNext != null;
		}
		
		public Object next()
		{
			if(curNext == null)
				curNext = filterNext();
			Object res = curNext;
			curNext = null;
			return res;
		}

		public void remove()
		{
			if(curNext == null)
				iter.remove();
			else
				throw new NullPointerException("BUG! Please call Iterator.remove() before iterator.hasNext()!");
		}
		
		private VDevice filterNext()
		{
			while(iter.hasNext())
			{
				VDevice cur = (VDevice)iter.next();
				EibVirtualDevice vdev = cur.getVDevice();
				if(vdev == null)
					throw new NullPointerException("BUG! BUG! BUG! Check This code please!");
				if(vdev instanceof UIComponent)
					return cur;
			}
			return null;
		}
	}
	
	public Iterator getUIComponents()
	{
		return new UIVDeviceIterator(getVDevices());
	}
	
	public ObjId [] getUIComponentIds()
	{
		// Ids of the UI virtual devices, in container order.
		Vector res = new Vector();
		for(Iterator iter = getUIComponents(); iter!=null && iter.hasNext();)
		{
			VDevice vdev = (VDevice)iter.next();
			res.add(vdev.getId());
		}
		return(ObjId [])res.toArray(new ObjId[res.size()]);
	}
	
	public UIComponent getUIComponent(ObjId vComponentId)
	{
		// Null when the id is unknown or the wrapped device is not a UIComponent.
		VDevice dev = getVDevice(vComponentId);
		if(dev == null)
			return null;
		EibVirtualDevice vdev = dev.getVDevice();
		if(vdev == null)
			throw new NullPointerException("BUG! BUG! BUG! Check This code please!");
		if(vdev instanceof UIComponent)
			return (UIComponent)vdev;
		return null;
	}
	
	public VDevice getUIVDevice(ObjId vComponentId)
	{
		// Returns the VDevice for any id, whether it wraps a UI component or not.
		return getVDevice(vComponentId);
	}

	public UIComponent newUIComponent(Class componentClass)
	{
		return newUIComponent(componentClass, null);
	}
	
	public UIComponent newUIComponent(Class componentClass, Properties initProperties)
	{
		// InternalFactory builds the component, which is then wrapped in a new VDevice and added
		// to the device list with links left unchanged. A null from the factory gives null.
		UIComponentImpl uic =  InternalFactory.newUIComponent(componentClass, initProperties);
		if(uic != null)
		{
			// register this inside Project - Virtual Device (VLinks are not altered now!)
			VDevice vdev = new VDevice(uic);
			addVDevice(vdev);
			return uic;
		}
		return null;
	}

	public boolean delUIComponent(ObjId vComponentId)
	{
		// Only UI components are deleted. onDestroy runs first with a null argument, and a
		// RemoteException is only logged. removeVDevice then also removes every link to or from
		// the device.
		UIComponent uic = getUIComponent(vComponentId);
		if(uic != null)
		{
			VDevice vdev = getVDevice(vComponentId);
			try
			{
				uic.onDestroy(null); // NOTE: TODO: this param must be VComponentOnLoadCtx ???
			}
			catch(RemoteException re)
			{
				log.error(re); // cannot be!
			}
			vdev = removeVDevice(vdev);
			return true;
		}
		return false;
	}
	
	private transient HndCanvasCtrl hndCanvasCtrl = null;
	
	public boolean registerCanvasControlHandler(HndCanvasCtrl hndCanvasCtrl)
	{
		// Only one handler is kept; a new registration replaces the old one, and true is always
		// returned.
		this.hndCanvasCtrl = hndCanvasCtrl;
		if(log.isDebugEnabled())
			log.debug("registerCanvasControlHandler( "+hndCanvasCtrl+" )");
		return true;
	}
	
	public void onCanvasPageFlip(String page)
	{
		if(log.isDebugEnabled())
			log.debug("onCanvasPageFlip( '"+page+"' )");
		// Listeners run while the list lock is held, so a listener that blocks also blocks
		// register and unregister calls from other threads.
		synchronized(canvasCtrlListeners)
		{
			for(CanvasCtrlListener listener : canvasCtrlListeners)
				listener.onCanvasPageFlip(page);
		}
	}
	
	public String getCurrentPageName()
	{
		// Reading the field into a local once means a concurrent replacement cannot change the
		// handler mid-call. Null when no handler is set or the remote call fails.
		HndCanvasCtrl hnd = hndCanvasCtrl;
		if(hnd != null)
		{
			try
			{
				return hnd.getCurrentPageName();
			}
			catch(RemoteException re)
			{
				// cannot be
				log.fatal("BUG! "+re.getMessage(), re);
				return null;
			}
		}
		return null;
	}
	
	public boolean switchToPage(String page)
	{
		// False when no handler is set or the remote call fails; otherwise the handler's answer.
		HndCanvasCtrl hnd = hndCanvasCtrl;
		if(hnd != null)
		{
			try
			{
				return hnd.switchToPage(page);
			}
			catch(RemoteException re)
			{
				// cannot be
				log.fatal("BUG! "+re.getMessage(), re);
				return false;
			}
		}
		return false;
	}
	
	private transient LinkedList<CanvasCtrlListener> canvasCtrlListeners = new LinkedList<CanvasCtrlListener>();
	public void registerCanvasCtrlListener(CanvasCtrlListener listener)
	{
		synchronized(canvasCtrlListeners)
		{
			canvasCtrlListeners.add(listener);
		}
	}
	public void unregisterCanvasCtrlListener(CanvasCtrlListener listener)
	{
		synchronized(canvasCtrlListeners)
		{
			canvasCtrlListeners.remove(listener);
		}
	}
	
	public MacroCommand [] getMacroCommands()
	{
		Vector res = new Vector();
		// Collects wrapped devices that implement MacroCommand, in container order; a VDevice
		// without a wrapped device throws NullPointerException.
		for(Iterator iter = getVDevices(); iter!=null && iter.hasNext();)
		{
			VDevice cur = (VDevice)iter.next();
			EibVirtualDevice vdev = cur.getVDevice();
			if(vdev == null)
				throw new NullPointerException("BUG! BUG! BUG! Check This code please!");
			if(vdev instanceof MacroCommand)
				res.add(vdev);
		}
		return(MacroCommand [])res.toArray(new MacroCommand[res.size()]);
	}
	
	public MacroCommand getMacroCommand(ObjId id)
	{
		// Null for an unknown id, a missing wrapped device, or a device that is not a
		// MacroCommand; this method does not throw in those cases, unlike getMacroCommands.
		VDevice dev = getVDevice(id);
		if(dev == null)
			return null;
		EibVirtualDevice vdev = dev.getVDevice();
		if(vdev instanceof MacroCommand)
				return (MacroCommand)vdev;
		return null;
	}

	// =========== stringify API ===========================================
	public String getDisplayName()
	{
		return "EibPrj[ '"+name+"' ]";
	}

	public String [] dumpProject(boolean includeDevices,
			boolean includeGroups,
			boolean includeUIPeers,
			boolean includeVDevices)
	{
		// Builds a list of text lines, section by section: devices, groups, UI peers and other
		// virtual devices, each with totals. A blank line separates sections only when a later
		// section follows.
		StringBuilder sb = null;
		Vector res = new Vector();
		if(includeDevices)
		{
			res.add("=== Devices (Physical Structure) ===");
			int cntAreas = 0;
			int cntLines = 0;
			int cntDevices = 0;
			for(Iterator iterA = getAreas(); iterA.hasNext();)
			{
				Area area = (Area)iterA.next();
				sb = new StringBuilder("Area: ");
				sb.append(area.getLongDisplayName());
				res.add(sb.toString());
				for(Iterator iterL = area.lines(); iterL.hasNext();)
				{
					Line line = (Line)iterL.next();
					sb = new StringBuilder("    Line: ");
					sb.append(line.getLongDisplayName());
					res.add(sb.toString());
					for(Iterator iterD = line.getDevices(); iterD.hasNext();)
					{
						Device dev = (Device)iterD.next();
						sb = new StringBuilder("        Device: ");
						sb.append(dev.getLongDisplayName());
						res.add(sb.toString());
						cntDevices++;
					}
					cntLines++;
				}
				cntAreas++;
			}
			// Example: one area with two lines of three devices each prints Areas=1 Lines=2
			// Devices=6.
			res.add("=== Total Areas="+cntAreas+" Lines="+cntLines+" Devices="+cntDevices+" ===");
			if(includeGroups || includeUIPeers || includeVDevices) {
				res.add("");
			}
		}
		
		if(includeGroups)
		{
			res.add("=== Groups (Logical Structure) ===");
			int cntMain = 0;
			int cntMid = 0;
			int cntSub = 0;
			for(Iterator iterA = getGroups(); iterA.hasNext();)
			{
				MainGroup main = (MainGroup)iterA.next();
				sb = new StringBuilder("Main: ");
				sb.append(main.getLongDisplayName());
				res.add(sb.toString());
				
				for(Iterator iterL = main.groups(); iterL.hasNext();)
				{
					MidGroup mid = (MidGroup)iterL.next();
					sb = new StringBuilder("    Middle: ");
					sb.append(mid.getLongDisplayName());
					res.add(sb.toString());
					
					for(Iterator iterD = mid.groups(); iterD.hasNext();)
					{
						SubGroup sub = (SubGroup)iterD.next();
						sb = new StringBuilder("        Sub: ");
						sb.append(sub.getLongDisplayName());
						res.add(sb.toString());
						
						cntSub++;
					}
					cntMid++;
				}
				cntMain++;
			}
			res.add("=== Total Groups Main="+cntMain+" Middle="+cntMid+" Sub="+cntSub+" ===");
			if(includeUIPeers || includeVDevices) {
				res.add("");
			}
		}
		
		if(includeUIPeers)
		{
			res.add("=== UI Peers (Graphical Components) ===");
			int cntVDev=0;
			for(Iterator iterV = getVDevices(); iterV.hasNext(); )
			{
				VDevice dev = (VDevice)iterV.next();
				EibVirtualDevice vdev = dev.getVDevice();
				if(vdev == null)
					throw new NullPointerException("BUG! BUG! BUG! Check This code please!");
				
				// This section shows only UIComponents. The last section shows every other virtual
				// device with the same per-IODef layout.
				if(!(vdev instanceof UIComponent))
					continue;
				
				sb = new StringBuilder("UI Peer: ");
				sb.append(dev.getLongDisplayName());
				res.add(sb.toString());
				
				for(Iterator iterIO = vdev.getIODefsIterator();
				iterIO.hasNext();)
				{
					EibVirtualDevice.IODef def = (EibVirtualDevice.IODef)iterIO.next();
					// Variables print name=value. Other IODefs print InOut, Out or In according to
					// their producer and consumer flags; an IODef that is neither prints no
					// heading, but its links are still listed.
					if(def.isVariable())
					{
						sb = new StringBuilder("    Var  : ");
						sb.append(def.getName());
						sb.append('=');
						sb.append(def.getVariable());
						res.add(sb.toString());
					}
					else
					{
						sb = null;
						if(def.isProducer())
						{
							if(def.isConsumer())
							{
								sb = new StringBuilder("    InOut: ");
								sb.append(def.getName());
							}
							else
							{
								sb = new StringBuilder("    Out  : ");
								sb.append(def.getName());
							}
						}
						else if(def.isConsumer())
						{
							sb = new StringBuilder("    In   : ");
							sb.append(def.getName());
						}
						if(sb != null)
							res.add(sb.toString());
					}

					// Links leaving this IODef are listed first, then links arriving at it.
					for(Iterator iterL = getVLinks(def, null); iterL.hasNext();)
					{
						VLink link = (VLink)iterL.next();
						sb = new StringBuilder("        ");
						sb.append(link.getLongDisplayName());
						res.add(sb.toString());
					}

					for(Iterator iterL = getVLinks(null, def); iterL.hasNext();)
					{
						VLink link = (VLink)iterL.next();
						sb = new StringBuilder("        ");
						sb.append(link.getLongDisplayName());
						res.add(sb.toString());
					}
				}
				cntVDev++;
			}
			res.add("=== Total UI Peers="+cntVDev+" ===");
			if(includeVDevices) {
				res.add("");
			}
		}

		if(includeVDevices)
		{
			res.add("=== Virtual Devices (Logic Controller) ===");
			int cntVDev=0;
			for(Iterator iterV = getVDevices(); iterV.hasNext(); )
			{
				VDevice dev = (VDevice)iterV.next();
				EibVirtualDevice vdev = dev.getVDevice();
				if(vdev == null)
					throw new NullPointerException("BUG! BUG! BUG! Check This code please!");
				
				if(vdev instanceof UIComponent)
					continue;
				
				sb = new StringBuilder("Virtual Device: ");
				sb.append(dev.getLongDisplayName());
				res.add(sb.toString());
				
				for(Iterator iterIO = vdev.getIODefsIterator();
				iterIO.hasNext();)
				{
					EibVirtualDevice.IODef def = (EibVirtualDevice.IODef)iterIO.next();
					if(def.isVariable())
					{
						sb = new StringBuilder("    Var  : ");
						sb.append(def.getName());
						sb.append('=');
						sb.append(def.getVariable());
						res.add(sb.toString());
					}
					else
					{
						sb = null;
						if(def.isProducer())
						{
							if(def.isConsumer())
							{
								sb = new StringBuilder("    InOut: ");
								sb.append(def.getName());
							}
							else
							{
								sb = new StringBuilder("    Out  : ");
								sb.append(def.getName());
							}
						}
						else if(def.isConsumer())
						{
							sb = new StringBuilder("    In   : ");
							sb.append(def.getName());
						}
						if(sb != null)
							res.add(sb.toString());
					}

					for(Iterator iterL = getVLinks(def, null); iterL.hasNext();)
					{
						VLink link = (VLink)iterL.next();
						sb = new StringBuilder("        ");
						sb.append(link.getLongDisplayName());
						res.add(sb.toString());
					}

					for(Iterator iterL = getVLinks(null, def); iterL.hasNext();)
					{
						VLink link = (VLink)iterL.next();
						sb = new StringBuilder("        ");
						sb.append(link.getLongDisplayName());
						res.add(sb.toString());
					}
				}
				cntVDev++;
			}
			res.add("=== Total Virtual Devices="+cntVDev+" ===");
		}
		return(String [])res.toArray(new String[res.size()]);
	}
	
	public void checkMainGroup(Vector res, MainGroup mainGroup)
	{
		// Main group addresses must lie within 0..15; 16, for example, is reported.
		if(mainGroup.getAddr() < 0 || mainGroup.getAddr() > 15)
			res.add("Invalid address range [0..15] for Main Group: "+mainGroup.getDisplayName());
	}
	
	public void checkMidGroup(Vector res, MidGroup midGroup)
	{
		// Middle group addresses must lie within 0..7.
		if(midGroup.getAddr() < 0 || midGroup.getAddr() > 7)
			res.add("Invalid address range [0..7] for Middle Group: "+midGroup.getDisplayName());
	}
	
	public void checkSubGroup(Vector res, SubGroup subGroup)
	{
		// Sub group addresses must lie within 0..255, and eibType must be set, that is, not
		// negative.
		if(subGroup.getAddr() < 0 || subGroup.getAddr() > 255)
			res.add("Invalid address range [0..255] for Sub Group: "+subGroup.getDisplayName());
		if(subGroup.eibType < 0)
			res.add("EIB type is not defined for Sub Group: "+subGroup.getDisplayName());
	}
	
	public void checkVDevice(Vector res, VDevice dev)
	{
		/* TODO: check for uninitialized and compilation erros */
	}
	
	public void checkModbusDev(Vector res, ModbusDev dev)
	{
		// Unit ids must lie within 1..255.
		if(dev.unitId <= 0 || dev.unitId > 255) // zero is broadcast address and must be ignored
			res.add("Modbus Device without valid device address: "+dev.getDisplayName());
		if(dev.getModbusDef() != null)
		{
			// Definition errors are appended after a heading line naming the device.
			Collection<String> linkErrors = dev.getModbusDef().getLinkErrors();
			if(linkErrors != null && !linkErrors.isEmpty())
			{
				res.add("Modbus Device Definition XML contains Errors: "+dev.getDisplayName());
				res.addAll(linkErrors);
			}
		}
	}
	
	public void checkMqttCli(Vector res, MqttCli cli)
	{
		/* TODO: check for MqttCli */
	}
	
	public void checkVLink(Vector res, VLink link)
	{
		// Checks both ends like addVLink, but with isOk, so any result that is not OK is reported,
		// whereas addVLink refuses only results whose isError is true. Here the consumer side is
		// reported first.
		EibVirtualProducer producer = link.getProducer();
		EibVirtualConsumer consumer = link.getConsumer();
		if(producer == null)
			res.add("Link without source producer: "+link.getDisplayName());
		if(consumer == null)
			res.add("Link without destination consumer: "+link.getDisplayName());
		if(producer != null && consumer != null)
		{
			VarComp vc = consumer.canAttach(producer);
			if(vc != null && !vc.isOk())
			{
				res.add("Link Error ("+vc.getMessage()+")"+
						" producer type="+producer.getOutDef()+
						", consumer type="+consumer.getInDef()+
						": "+link.getDisplayName());
			}
			vc = producer.canAttach(consumer);
			if(vc != null && !vc.isOk())
			{
				res.add("Link Error ("+vc.getMessage()+")"+
						" producer type="+producer.getOutDef()+
						", consumer type="+consumer.getInDef()+
						": "+link.getDisplayName());
			}
		}
	}
	
	public void checkLoadDef(Vector res, LoadDef ld)
	{
		// A LoadDef needs a consumer. One bound to a SubGroup also needs an EIB type whose raw
		// type is not negative.
		EibObj eibo = ld.getConsumer();
		if(eibo == null)
		{
			res.add("Load Def without attached consumer (Variable/Sub Group): "+ld.getName());
			return;
		}
		if(eibo instanceof SubGroup)
		{
			SubGroup sg = (SubGroup)eibo;
			if(sg.getEibType() == null ||
					sg.getEibType().getRawType()<0)
			{
				res.add("Load Def to Sub Group without EIB Type: "+
						ld.getName()+
						" (Sub Group: "+sg.getDisplayName()+")");
				return;
			}
		}
	}
	
	public String [] checkProject()
	{
		// Findings are collected in a fixed order: group hierarchy, virtual devices, Modbus
		// devices, MQTT clients, links, load definitions. An empty array means nothing was found.
		Vector res = new Vector();
		
		for(Iterator iterA = getGroups(); iterA.hasNext();)
		{
			MainGroup main = (MainGroup)iterA.next();
			checkMainGroup(res, main);
			
			for(Iterator iterL = main.groups(); iterL.hasNext();)
			{
				MidGroup mid = (MidGroup)iterL.next();
				checkMidGroup(res, mid);
				
				for(Iterator iterD = mid.groups(); iterD.hasNext();)
				{
					SubGroup sub = (SubGroup)iterD.next();
					checkSubGroup(res, sub);
				}
			}
		}

		for(Iterator iter = getVDevices(); iter.hasNext();)
			checkVDevice(res, (VDevice)iter.next());
		
		for(Iterator iter = getModbusDevs(); iter.hasNext();)
			checkModbusDev(res, (ModbusDev)iter.next());
		
		for(Iterator iter = getMqttClis(); iter.hasNext();)
			checkMqttCli(res, (MqttCli)iter.next());
		
		for(Iterator iter = getVLinks(); iter.hasNext();)
			checkVLink(res, (VLink)iter.next());
		
		for(Iterator iter = getLoadDefs(); iter.hasNext();)
			checkLoadDef(res, (LoadDef)iter.next());
		
		return (String [])res.toArray(new String[res.size()]);
	}

	// =============== Persistent Storage API ====================================
	protected HashMap roStorage = new HashMap();
	/**
	 * Read-write layer, null until _storageInit. While it is null, storageSet writes into
	 * roStorage, which is saved with the project rather than in the storage file.
	 */
	private transient HashMap rwStorage = null;
	/**
	 * storageSet sets this when a value really changes; storageFlush writes the file only once it
	 * is set.
	 */
	private transient boolean rwModified = false;
	/**
	 * Deadline for a delayed flush requested through storageFlush(long); -1 when none is pending.
	 */
	private transient long flushTime = -1;
	/**
	 * Time of the last flush call, used for the ten-minute periodic flush; the initial -1 makes
	 * the first idle pass flush.
	 */
	private transient long lastFlushTime = -1;
	private transient String storageFile = null;

	private synchronized HashMap _getROStorage()
	{
		// Re-created whenever the field is null, so callers always get a map.
		if(roStorage == null)
			roStorage = new HashMap();
		return roStorage;
	}
	
	private synchronized HashMap _getRWStorage()
	{
		return rwStorage;
	}

	private static final long STORAGE_AUTOFLUSH_DELAY = 10*60*1000; // 10 minutes idle flush
	
	private void _storageTask()
	{
		// Called on each idle pass. It flushes when a requested deadline has passed, or when ten
		// minutes have gone by since the last flush; a flush at 0 with the clock now at 600 000 ms
		// triggers one. Errors are only logged.
		long now = System.currentTimeMillis();
		boolean flush = false;
		if(flushTime > 0 && flushTime <= now)
		{
			flush = true;
			flushTime = -1;
		}
		else if(now - lastFlushTime >= STORAGE_AUTOFLUSH_DELAY)
		{
			flush = true;
			flushTime = -1;
		}
		if(flush)
		{
			try
			{
				storageFlush();
			} catch(IOException ioe)
			{
				log.error("Unable to flush PersistentStorage: "+ioe.getMessage());
			}
		}
	}
	
	private synchronized void _storageInit(String fileprefix)
	{
		// The file name is the prefix, a dot, the UUID and .xml, so the UUID must be settled
		// before this runs.
		storageFile = storageGetFileName(fileprefix);
		flushTime = -1;

		XStream xstream = createXStream();
		// A fresh empty map replaces any previous store, and the file's entries fill it when the
		// file can be read.
		rwStorage = new HashMap();

		if(storageFile != null)
		{
			InputStreamReader fin = null;
			try
			{
				fin = new InputStreamReader(new FileInputStream(storageFile), "UTF-8");
				// Any read error, parse errors included, is logged and leaves an empty store
				// instead of failing the caller.
				rwStorage = (HashMap) xstream.fromXML(fin, rwStorage);
			} catch(IOException ioe)
			{
				/* OK! - nothing to load */
				log.error("Unable to init/read from Persistent Storage: " + ioe.getMessage());
				rwStorage.clear();
			}
			catch(StreamException se)
			{
				log.error("Unable to init/read from Persistent Storage: " + se.getMessage());
				rwStorage.clear();
			}
			catch(Throwable e)
			{
				log.error("Unable to init/read from Persistent Storage: " + e.getMessage(), e);
				rwStorage.clear();
			}
			finally
			{
				if(fin != null)
					try{ fin.close(); } catch(Exception dummie) {}
			}
		}
	}

	/**
	 * Merges all entries of the given persistent storage file into the
	 * project storage.
	 *
	 * @param filename persistent storage object (XML serilized format)
	 * @return true if at least one entry was imported.
	 * @throws IOException on exception with project storage file.
	 */
	public boolean storageImport(String filename) throws IOException
	{
	        // Reads the file with the same XStream setup and applies each entry through
	        // storageSet. Keys become their toString, null values delete or shadow as storageSet
	        // decides, and non-Serializable values are logged and skipped. Read errors propagate,
	        // nothing is flushed here, and true means at least one entry was applied.
	        XStream xstream = createXStream();
			HashMap importedData = new HashMap();
		InputStreamReader fin = null;
		try
		{
			fin = new InputStreamReader(new FileInputStream(filename), "UTF-8");
			importedData = (HashMap) xstream.fromXML(fin, importedData);
		}
		finally
		{
			if(fin != null)
				fin.close();
		}
		// now merge importedData into actual Presistent Storage
		boolean result = false;
		for(Iterator iter = importedData.entrySet().iterator();
				iter!=null && iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			if(entry.getValue() == null)
			{
				storageSet(entry.getKey().toString(), null);
				result = true;
				continue;
			}
			if(entry.getValue() instanceof Serializable)
			{
				storageSet(entry.getKey().toString(), (Serializable)entry.getValue());
				result = true;
				continue;
			}
			log.error("Unable to import in permanent storage entry "+entry.getKey()+"<->"+entry.getValue());
		}
		return result;
	}

	/**
	* Storage get file name for persistent storage from fileprefix and Project Unique Identificator.
	* 
	* @param fileprefix String for get store file name.
	* @return name of actual storage file
	*/
	public String storageGetFileName(String fileprefix)
	{
		// Example: prefix p and UUID u give p.u.xml.
		return fileprefix + "." + getProjectUUID() + ".xml";
	}
	
	public Object storageGet(String key)
	{
		// The read-write map wins whenever it contains the key, even with a null value, so a null
		// there hides the saved value. Read-only k=1 with read-write k=null gives null.
		HashMap storage = _getRWStorage();
		if(storage != null && storage.containsKey(key))
			return storage.get(key);
		storage = _getROStorage();
		return storage.get(key);
	}

	public synchronized Object storageSet(String key, Serializable value)
	{
		// With a read-write map present, a null value for a key in the read-only map stores a null
		// shadow, a null value for any other key really removes it, and any other value is put.
		// The modified flag is set when the key is new or held null, when the old value is a
		// Collection or Map, since an in-place change to the same object would compare equal, or
		// when old and new values differ. Putting 5 over 5 leaves the store unmodified.
		HashMap rw_storage = _getRWStorage();
		HashMap ro_storage = _getROStorage();
		if(rw_storage != null)
		{
			if(value == null)
			{
				if(ro_storage.containsKey(key))
				{
					/* shadow reference!? */
					Object result = rw_storage.put(key, null);
					// A shadow put over an existing null returns null and does not mark a change.
					if(result != null)
						rwModified = true;
					return result;
				}
				else
				{
					/* REALLY DELETE */
					Object result = rw_storage.remove(key);
					if(result != null)
						rwModified = true;
					return result;
				}
			}
			Object result = rw_storage.put(key, value);
			if(result != null)
			{
				if(result instanceof Collection || result instanceof Map)
					rwModified = true;
				else
				{
					if(!result.equals(value))
						rwModified = true;
				}
			}
			else
				rwModified = true;
			return result;
		}
		// Without a read-write map, the change goes to the read-only map that is saved with the
		// project, and it is not marked as modified.
		if(value == null)
			return ro_storage.remove(key);
		else
			return ro_storage.put(key, value);
	}

	public Object storageRemove(String key)
	{
		// Removal is storageSet with null, so the same shadow rules apply.
		return storageSet(key, null);
	}

	public Object storageGet(ObjId objId, String key)
	{
		// Object-scoped keys are the id's toString, a dot and the key.
		return storageGet(objId.toString()+'.'+key);
	}
	
	public Object storageSet(ObjId objId, String key, Serializable value)
	{
		return storageSet(objId.toString()+'.'+key, value);
	}

	public Object storageRemove(ObjId objId, String key)
	{
		return storageSet(objId, key, null);
	}

	
	public synchronized boolean storageIsModified()
	{
		return rwModified;
	}

	public synchronized void storageFlush() throws IOException
	{
		// The deadline is cleared and lastFlushTime reset even when nothing is written, which also
		// restarts the ten-minute period.
		flushTime = -1;
		lastFlushTime = System.currentTimeMillis();
		if(!storageIsModified())
			return;
		HashMap storage = _getRWStorage();
		if(storage == null)
			return;
		if(storageFile == null)
			return; // no error - runtime only data
		XStream xstream = createXStream();
		OutputStreamWriter fout = null;
		boolean saved = false;
		try
		{
			// Writes to a .new file first, then rotates: the old ~ backup is deleted, the current
			// file is renamed to ~, and .new is renamed to the real name. A failed write therefore
			// leaves the current file untouched.
			fout =
					new OutputStreamWriter(new FileOutputStream(storageFile+".new"), "UTF-8");
			xstream.toXML(storage, fout);
			saved = true;
		} catch(IOException ioe)
		{
			log.warn("Error saving persistent storage file! "+ioe.getMessage());
			throw ioe;
		}
		finally
		{
			if(fout != null)
				fout.close();
		}
		if(saved)
		{
			File fileOld = new File(storageFile+"~");
			if(fileOld.exists())
				fileOld.delete();
			File file = new File(storageFile);
			if(file.exists())
				file.renameTo(fileOld); 
			file = new File(storageFile);
			File newFile = new File(storageFile+".new");
			newFile.renameTo(file);
		}
	}
	
	public void storageFlush(long delayMillis)
	{
		// A zero or negative delay flushes now and only logs errors. A positive delay sets a
		// deadline that the worker's idle task honours, replacing any earlier deadline; 3000 ms
		// requested at time t is flushed by the first idle pass at or after t+3000.
		if(delayMillis <= 0)
		{
			try
			{
				storageFlush();
			} catch(IOException ioe)
			{
				log.error("Unable to flush storage!", ioe);
			}
		}
		else
		{
			flushTime = System.currentTimeMillis()+delayMillis;
		}
	}

	//===============================================================
	// RMI section
	private transient PpRmiServer rmiServer = null;
	/**
	 * Restricted facade exported over RMI; created on first use and kept across restarts.
	 */
	private transient RmiUIFactory rmiUIFactory = null;
	
	private synchronized RmiUIFactory getRmiUIFactory()
	{
		if(rmiUIFactory == null)
			rmiUIFactory = new RmiUIFactory(this);
		return rmiUIFactory;
	}

	private synchronized void rmiStart(int port)
	{
		// Any running registry is stopped first. If creating the registry fails, rmiServer stays
		// null and the method returns; bind failures are only logged, and the registry stays up.
		if(rmiServer != null)
			rmiStop();
		try
		{
			rmiServer = (PpRmiServer) PpRmiFactory.createRegistry(port);
		} catch(IOException ex)
		{
			log.error("Unable to create/start PpRmiRegistry: " + ex.getMessage(), ex);
			return;
		}

		try
		{
			rmiServer.rebind("RmiUIFactory", getRmiUIFactory());
		} catch(RemoteException ex)
		{
			log.error("Unable to bind/export remote RmiUIFactory interface: " + ex.getMessage(), ex);
		}

		try
		{
			rmiServer.rebind("RmiSetup", Setup.getInstance());
		} catch(RemoteException ex)
		{
			log.error("Unable to bind/export remote RmiUIFactory interface: " + ex.getMessage(), ex);
		}
	}

	public synchronized Registry getRmiRegistry()
	{
		// Null while no registry is running.
		if(rmiServer != null)
			return rmiServer;
		return null;
	}

	private synchronized void rmiStop()
	{
		if(log.isDebugEnabled())
			log.debug("EibProject.rmiStop() is called!");
		// Does nothing when no registry exists; otherwise shuts the registry down and forgets it.
		if(rmiServer == null)
			return;
		rmiServer.shutdown(); // this will close all
		rmiServer = null;
	}

	public NamespaceProvider lookupNs(String name)
	{
		// Namespaces found by name serve as nested name providers. The project itself resolves no
		// names, so both lookup overloads return null.
		return getNamespace(name);
	}

	public Expr lookup(String name)
	{
		return null;
	}

	public Expr lookup(ExprName name)
	{
		return null;
	}

	public long getControllerCurrentTimeMillis()
	{
		// Controller time is the JVM system clock, and the controller time zone is the JVM default
		// zone.
		return System.currentTimeMillis();
	}

	public TimeZone getControllerCurrentTimeZone()
	{
		return TimeZone.getDefault();
	}
	
	private transient LinkedList<RtLog> loggers = null;
	private transient RtLog alarm = null;
	
	/* Interface Ready Code */
	public synchronized void attachRtLogger(RtLog logger)
	{
		// Created on first attach. A logger already present, by equals, is not added twice.
		if(loggers == null)
		{
			loggers = new LinkedList<RtLog>();
		}
		if(!loggers.contains(logger))
			loggers.add(logger);
	}
	
	public synchronized void detachRtLogger(RtLog logger)
	{
		if(loggers != null)
			loggers.remove(logger);
	}
	
	/* Some more complex stuff: Variable log and/or alarm (if attached) */
	public synchronized void rtLog(int level, Object src, Object data, String message)
	{
		// Level 0 is dropped. Otherwise, if the level is enabled, the alarm sink and then each
		// attached logger receive the record. A level outside -3..5 counts as disabled.
		if(level == 0) // NO LOG, or ALARM - LOG OFF!!!
			return;
		
		if(alarm != null && getEnableRtLogLevel(level))
			alarm.rtLog(level, src, data, message);
		
		if(loggers != null && getEnableRtLogLevel(level))
		{
			for(Iterator<RtLog> iter = loggers.iterator(); iter.hasNext();)
			{
				iter.next().rtLog(level, src, data, message);
			}
			return;
		}
	}
	
	public void rtLog(int level, Object src, String message)
	{
		if(level == 0) // NO LOG, or ALARM - LOG OFF!!!
			return;
		rtLog(level, src, null, message);
	}
	
	/** 
	 * @param command see constants CTRL_ in RtLog iterface.
	 * Iteractive Interface Ready method for Runtime Control. 
	 */
	public synchronized void rtLogCtrl(int command, Object data)
	{
		// Control commands go to every attached logger under the project lock; with none attached,
		// nothing happens.
		if(loggers == null)
			return;
		for(Iterator<RtLog> iter = loggers.iterator(); iter.hasNext();)
		{
			iter.next().rtLogCtrl(command, data);
		}
	}

	private transient long lastLogFlushTime = -1;
	private final static long LOG_FLUSH_INTERVAL = 10*60*1000; // 10 minutes

	private void _loggerTask()
	{
		// The first call only records the time. After that, command 3 goes to the loggers at the
		// first idle pass at least ten minutes after the previous one; a first call at 0 gives
		// commands near 600 000 ms, 1 200 000 ms and so on.
		long now = System.currentTimeMillis();
		if(lastLogFlushTime < 0)
		{
			lastLogFlushTime = now;
			return;
		}
		if(now-lastLogFlushTime >= LOG_FLUSH_INTERVAL)
		{	// Framework Rolling and Flush
			lastLogFlushTime = now;
			rtLogCtrl(3, null);
		}
	}
	
	// NOTE: LOG funnction enable/disable is done & stored in our PersistentStoraGe!
	protected int rtLogLevel = 0;
	protected int rtLogDetails = 0;
	//========================================================
	
	public String getRtLogSrcName()
	{
		return "Prj['"+getName()+"']";
	}

	public int getRtLogLevel()
	{
		return rtLogLevel;
	}
	
	public void setRtLogLevel(int level)
	{
		rtLogLevel = level;
	}
	
	public int getRtLogDetails()
	{
		return rtLogDetails;
	}
	
	public void setRtLogDetails(int level)
	{
		rtLogDetails = level;
	}
	
	public String getRtLogFormatter()
	{
		// Fixed format string; the setter ignores its argument.
		return "$"; // simulation format for compatibility
	}
	public void setRtLogFormatter(String formatter)
	{
		// do nothing
	}

	// caches indexed by (level + 3) for levels -3..5
	private transient Boolean [] rtLogEnableCache = null;
	/**
	 * Nine slots for levels -3..5, at index level+3: level -3 uses slot 0 and level 5 uses slot 8.
	 */
	private transient Boolean [] rtLogAlarmCache = null;
	
	public synchronized void setEnableRtLogLevel(int level, boolean enable)
	{
		// Out-of-range levels are ignored. The flag is stored under rtlog.<level>.enabled
		// (rtlog.2.enabled for level 2, which uses slot 5), and the cache slot is updated if the
		// cache exists.
		if(level < -3 || level > 5)
			return; // trivial case
		storageSet("rtlog."+level+".enabled", enable? Boolean.TRUE : Boolean.FALSE);
		if(rtLogEnableCache != null)
		{
			rtLogEnableCache[level+3] = enable ? Boolean.TRUE : Boolean.FALSE;
		}
		if(log.isDebugEnabled())
			log.debug("setEnableLogLevel( "+level+", "+enable+" )");
	}
	
	public synchronized boolean getEnableRtLogLevel(int level)
	{
		// Out-of-range levels are disabled. The stored flag is read on each call and copied into
		// the cache; when none is stored, the level counts as enabled and TRUE is cached.
		if(level < -3 || level > 5)
			return false; // trivial case
		Boolean enable;
		if(rtLogEnableCache != null)
		{
			enable = rtLogEnableCache[level+3];
		}
		else
		{
			rtLogEnableCache = new Boolean [9];
		}
		Object e = storageGet("rtlog."+level+".enabled");
		if(e instanceof Boolean)
		{
			rtLogEnableCache[level+3] = (Boolean)e;
			if(log.isDebugEnabled())
				log.debug("getEnableLogLevel( "+level+" )= "+e+" from Storage!");
			return (Boolean)e;
		}
		// default behavior!
		rtLogEnableCache[level+3] = Boolean.TRUE;
		if(log.isDebugEnabled())
			log.debug("getEnableLogLevel( "+level+" )= TRUE by Default!");
		return true;
	}
	
	public synchronized void setAlarmRtLogLevel(int level, boolean enable)
	{
		// NOTE: allow disabling alarm of log level!!! TRUE, OFF
		if(level < -3 || level > 5)
			return; // trivial case
		// Stored under rtlog.<level>.alarm; the cache slot is updated when the cache exists.
		storageSet("rtlog."+level+".alarm", enable? Boolean.TRUE : Boolean.FALSE);
		if(rtLogAlarmCache != null)
		{
			rtLogAlarmCache[level+3] = enable;
		}
	}

	public synchronized boolean getAlarmRtLogLevel(int level)
	{
		// Out-of-range levels give false. A cached value is returned first. Otherwise the stored
		// flag is read and cached; without one, false is cached, so alarms are off by default.
		if(level < -3 || level > 5) // LOG_OFF
			return false;
		Boolean enable;
		if(rtLogAlarmCache != null)
		{
			enable = rtLogAlarmCache[level+3];
			if(enable != null)
				return enable;
		}
		else
		{
			rtLogAlarmCache = new Boolean [9];
		}
		Object e = storageGet("rtlog."+level+".alarm");
		if(e instanceof Boolean)
		{
			rtLogAlarmCache[level+3] = (Boolean)e;
			return (Boolean)e;
		}
		rtLogAlarmCache[level+3] = Boolean.FALSE; // alarm is never attached by default!
		return false;
	}
	//========================================================
	public static class RmiUIFactory implements UIFactoryIface
	{
		/**
		 * Facade for RMI clients. UI queries, macro commands, storage reads, delayed flush, push
		 * delays and timing delegate to the project. Iteration, VDevice access, creation, deletion
		 * and canvas control return null or false, or do nothing.
		 */
		Project project;
		
		RmiUIFactory(Project project)
		{
			this.project = project;
		}
		
		public Iterator getUIComponents()
		{
			return null; /* NOTE: not allowed! */
		}

		public ObjId[] getUIComponentIds()
		{
			return project.getUIComponentIds();
		}

		public UIComponent getUIComponent(ObjId vComponentId)
		{
			return project.getUIComponent(vComponentId);
		}

		public VDevice getUIVDevice(ObjId vComponentId)
		{
			return null; /* NOTE: not allowed */
		}

		public UIComponent newUIComponent(Class componentClass)
		{
			return null; /* NOTE: not allowed */
		}

		public UIComponent newUIComponent(Class componentClass, Properties initProperties)
		{
			return null; /* NOTE: not allowed */
		}
		
		public boolean delUIComponent(ObjId vComponentId)
		{
			return false; /* NOTE: not allowed */
		}

		public MacroCommand [] getMacroCommands()
		{
			return project.getMacroCommands();
		}

		public MacroCommand getMacroCommand(ObjId id)
		{
			return project.getMacroCommand(id);
		}
		
		public Object storageGet(String key)
		{
			return project.storageGet(key);
		}

		public void storageFlush(long delayMillis)
		{
			project.storageFlush(delayMillis);
		}
		
		public Object storageGet(ObjId objId, String key)
		{
			return project.storageGet(objId, key);
		}

		public double getLongPushDelay()
		{
			return project.getLongPushDelay();
		}

		public double getUltraLongPushDelay()
		{
			return project.getUltraLongPushDelay();
		}

		public long getControllerCurrentTimeMillis()
		{
			return project.getControllerCurrentTimeMillis();
		}

		public TimeZone getControllerCurrentTimeZone()
		{
			return project.getControllerCurrentTimeZone();
		}
		
		public boolean registerCanvasControlHandler(HndCanvasCtrl hndCanvasCtrl)
		{
			return false; /* NOTE: not allowed */
		}

		public void onCanvasPageFlip(String page)
		{
			/* NOTE: not allowed */
		}

	} // RmiUIFactory!
	
	/**
	 * Scheduled from loadProject except on Android. It reads license values from Setup, hashes
	 * them in four combinations with SHA and compares each digest byte by byte with the stored
	 * code. On the first match it sets LICENSE_STATUS to OK, or sets it to Exp and exits when the
	 * expiry lies in the past. A missing code, a null from HwI.getArr, or no match ends the JVM
	 * with exit status -13.
	 */
	private static class EibTestTask extends EibTimerTask
	{
		private static final boolean debug = false;
		public void run()
		{
			if(Setup.isAndroid())
				return; // only on J2SE version...
			String hwIdStr = null;
			try
			{
				hwIdStr = Setup.getInstance().getString("LICENSE_IDENT");
			}
			catch(RemoteException re) { /* cannot be */ }
			byte[] hwId = null;
			// The hardware parts are derived only when the ident string is present and converts.
			// Otherwise mac and hd stay null and are left out of every digest.
			if(hwIdStr != null)
				hwId = HwI.getArr(hwIdStr);
			byte[] mac = null;
			byte[] hd = null;
			if(hwId != null)
			{
				mac = HwI.getMac(hwId);
				hd = HwI.getHdId(hwId);
			}

			Long exp = null;
			try
			{
				exp = Setup.getInstance().getLong("LICENSE_EXP");
			}
			catch(RemoteException re) { /* cannot be */ }
			long expl = 0L;
			long expl0 = 0L;
			int fuses = 0;
			if(exp != null)
			{
				expl = exp.longValue();
				// The lower four decimal digits give a value masked to 13 bits, and expl0 is expl
				// with those digits zeroed. Example: 123456789 gives 6789 and expl0 123450000; a
				// low part of 9999 masks to 1807.
				fuses = (int)(expl % 10000) & 0x1FFF;
				expl0 = (expl/10000)*10000L; // Fuse mask in lower 4 decimal digits!
			}

			String serial = null;
			String licensedTo = null;
			String codeStr = null;
			try
			{
				serial = Setup.getInstance().getString("PRODUCT_SERIAL");
				licensedTo = Setup.getInstance().getString("LICENSE_CONSUMER");
				codeStr = Setup.getInstance().getString("LICENSE_CODE");
			}
			catch(RemoteException re) { /* cannot be */ }

			if(codeStr == null)
			{
				System.exit(-13);
			}
			
			byte[] code = HwI.getArr(codeStr);
			if(code == null)
			{
				System.exit(-13);
			}
			
			long now = System.currentTimeMillis();

			MessageDigest sha = null;
			try
			{
				sha = MessageDigest.getInstance("SHA");
			}
			catch(NoSuchAlgorithmException ex)
			{
				ex.printStackTrace();
				System.exit(-13);
			} // JRE frail!

			// STEP-1 MAC Addr + HDid + productSerial + licensee + expire date
			sha.reset();
			// Digest input order: MAC bytes, HD bytes, serial and licensee in the platform default
			// charset, then expl as eight bytes, least significant first. Null parts are skipped.
			if(mac != null) sha.update(mac);
			if(hd != null) sha.update(hd);
			if(serial != null) sha.update(serial.getBytes());
			if(licensedTo != null) sha.update(licensedTo.getBytes());

			// Example: expl 258 (0x0102) feeds 0x02, 0x01 and then six zero bytes.
			sha.update((byte)((expl)&0xFF));
			sha.update((byte)((expl>>8)&0xFF));
			sha.update((byte)((expl>>16)&0xFF));
			sha.update((byte)((expl>>24)&0xFF));
			sha.update((byte)((expl>>32)&0xFF));
			sha.update((byte)((expl>>40)&0xFF));
			sha.update((byte)((expl>>48)&0xFF));
			sha.update((byte)((expl>>56)&0xFF)); // expire date is INT64 Number
			byte [] digest = sha.digest();

			if(digest == null || digest.length == 0)
			{
				System.exit(-13);
			}
			// A match needs equal length and every byte equal; the loop stops at the first
			// difference.
			if(digest.length == code.length)
			{ // step-1 request matches!
				boolean equals = true;
				for(int i=0; i<code.length; i++)
				{
					if(digest[i] != code[i])
					{
						equals = false;
						break;
					}
				}
				// Expiry is checked only when expl0 is positive, so an expl below 10000 has no
				// expiry. Otherwise expl0 is compared with the current time in ms.
				if(equals)
				{
					// Must check Expiration Time Pseudo-PKI at first!
					if(expl0 > 0 && expl0 < now)
					{
						try
						{
							Setup.getInstance().setString("LICENSE_STATUS", "Exp");
						}
						catch(RemoteException re) { /* cannot be */ }

						System.out.println("Expired!");
						System.exit(-13);
					}
					try
					{
						Setup.getInstance().setString("LICENSE_STATUS", "OK");
					}
					catch(RemoteException re) { /* cannot be */ }
					return; // step-1 OK and Passed!
				}
			}

			// STEP-2 HDid + productSerial + licensee + expire date (without MAC Addr)
			sha.reset();
			// The next three steps repeat step 1 with fewer parts: without MAC, without HD, then
			// without both. When a part is null, neighbouring steps hash the same input.
			if(hd != null) sha.update(hd);
			if(serial != null) sha.update(serial.getBytes());
			if(licensedTo != null) sha.update(licensedTo.getBytes());

			sha.update((byte)((expl)&0xFF));
			sha.update((byte)((expl>>8)&0xFF));
			sha.update((byte)((expl>>16)&0xFF));
			sha.update((byte)((expl>>24)&0xFF));
			sha.update((byte)((expl>>32)&0xFF));
			sha.update((byte)((expl>>40)&0xFF));
			sha.update((byte)((expl>>48)&0xFF));
			sha.update((byte)((expl>>56)&0xFF)); // expire date is INT64 Number
			digest = sha.digest();

			if(digest == null || digest.length == 0)
			{
				System.exit(-13);
			}
			if(digest.length == code.length)
			{ // step-2 request matches!
				boolean equals = true;
				for(int i=0; i<code.length; i++)
				{
					if(digest[i] != code[i])
					{
						equals = false;
						break;
					}
				}
				if(equals)
				{
					// Must check Expiration Time Pseudo-PKI at first!
					if(expl0 > 0 && expl0 < now)
					{
						try
						{
							Setup.getInstance().setString("LICENSE_STATUS", "Exp");
						}
						catch(RemoteException re) { /* cannot be */ }

						System.out.println("Expired!");
						System.exit(-13);
					}
					try
					{
						Setup.getInstance().setString("LICENSE_STATUS", "OK");
					}
					catch(RemoteException re) { /* cannot be */ }
					return; // step-2 OK and Passed!
				}
			}

			// STEP-3 MAC Addr + productSerial + licensee + expire date (without HDid)
			sha.reset();
			if(mac != null) sha.update(mac);
			if(serial != null) sha.update(serial.getBytes());
			if(licensedTo != null) sha.update(licensedTo.getBytes());

			sha.update((byte)((expl)&0xFF));
			sha.update((byte)((expl>>8)&0xFF));
			sha.update((byte)((expl>>16)&0xFF));
			sha.update((byte)((expl>>24)&0xFF));
			sha.update((byte)((expl>>32)&0xFF));
			sha.update((byte)((expl>>40)&0xFF));
			sha.update((byte)((expl>>48)&0xFF));
			sha.update((byte)((expl>>56)&0xFF)); // expire date is INT64 Number
			digest = sha.digest();

			if(digest == null || digest.length == 0)
			{
				System.exit(-13);
			}
			if(digest.length == code.length)
			{ // step-3 request matches!
				boolean equals = true;
				for(int i=0; i<code.length; i++)
				{
					if(digest[i] != code[i])
					{
						equals = false;
						break;
					}
				}
				if(equals)
				{
					// Must check Expiration Time Pseudo-PKI at first!
					if(expl0 > 0 && expl0 < now)
					{
						try
						{
							Setup.getInstance().setString("LICENSE_STATUS", "Exp");
						}
						catch(RemoteException re) { /* cannot be */ }

						System.out.println("Expired!");
						System.exit(-13);
					}
					try
					{
						Setup.getInstance().setString("LICENSE_STATUS", "OK");
					}
					catch(RemoteException re) { /* cannot be */ }
					return; // step-3 OK and Passed!
				}
			}

			// STEP-4 productSerial + licensee + expire date (without MAC Addr and HDid)
			sha.reset();
			if(serial != null) sha.update(serial.getBytes());
			if(licensedTo != null) sha.update(licensedTo.getBytes());

			sha.update((byte)((expl)&0xFF));
			sha.update((byte)((expl>>8)&0xFF));
			sha.update((byte)((expl>>16)&0xFF));
			sha.update((byte)((expl>>24)&0xFF));
			sha.update((byte)((expl>>32)&0xFF));
			sha.update((byte)((expl>>40)&0xFF));
			sha.update((byte)((expl>>48)&0xFF));
			sha.update((byte)((expl>>56)&0xFF)); // expire date is INT64 Number
			digest = sha.digest();

			if(digest == null || digest.length == 0)
			{
				System.exit(-13);
			}
			if(digest.length == code.length)
			{ // step-4 request matches!
				boolean equals = true;
				for(int i=0; i<code.length; i++)
				{
					if(digest[i] != code[i])
					{
						equals = false;
						break;
					}
				}
				if(equals)
				{
					// Must check Expiration Time Pseudo-PKI at first!
					if(expl0 > 0 && expl0 < now)
					{
						try
						{
							Setup.getInstance().setString("LICENSE_STATUS", "Exp");
						}
						catch(RemoteException re) { /* cannot be */ }

						System.out.println("Expired!");
						System.exit(-13);
					}
					try
					{
						Setup.getInstance().setString("LICENSE_STATUS", "OK");
					}
					catch(RemoteException re) { /* cannot be */ }
					return; // step-4 OK and Passed!
				}
			}
			
			// Reached only when none of the four steps matched.
			System.out.println("InvalId!");
			System.exit(-13);
		}
	}

	// ========================================
	private transient volatile LoadDefUpdater loadDefUpdater;
	/**
	 * A single listener. The volatile field lets other threads see a new updater without locking.
	 */
	public void setLoadDefUpdater(LoadDefUpdater updater) {
		loadDefUpdater = updater;
	}
	protected void loadDefUpdate(LoadDef loadDef, Number value) {
		// Reading the field into a local once means a concurrent change cannot null it between the
		// check and the call. Any exception from the updater is logged.
		LoadDefUpdater updater = loadDefUpdater;
		if (updater != null)
			try {
				updater.loadDefUpdate(loadDef, value);
			} catch (Throwable t) {
				log.error("Unhandled exception in upper layer: " + t.getMessage(), t);
			}
	}
	protected void loadDefUpdate(LoadDef loadDef, String value) {
		LoadDefUpdater updater = loadDefUpdater;
		if (updater != null)
			try {
				updater.loadDefUpdate(loadDef, value);
			} catch (Throwable t) {
				log.error("Unhandled exception in upper layer: " + t.getMessage(), t);
			}
	}
	
	/**
	 * Receives page names forwarded by onCanvasPageFlip.
	 */
	public static interface CanvasCtrlListener
	{
		public void onCanvasPageFlip(String page);
	}
	
	/**
	 * Receives values through the two loadDefUpdate methods, one overload for numeric values and
	 * one for strings.
	 */
	public static interface LoadDefUpdater {
		public void loadDefUpdate(LoadDef loadDef, Number value);
		public void loadDefUpdate(LoadDef loadDef, String value);
	}
	
	
	/**
	 * When set, openConnection returns this factory's result as it is and skips interface
	 * discovery.
	 */
	public static interface EibConnectionFactory {
		public EibConnection openConnection();
	}
}
