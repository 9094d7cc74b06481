/*
 * A device's communication object that links to subgroups and acts as a data producer, and also as
 * a consumer when it is writable. Bus values arrive in onWrite and onReadResponse. Each one is
 * filtered by hint, given the object's raw type, converted to its EIB projection type and passed
 * to a lazily built ProducerPeer for attached consumers. In the other direction, ConsumerPeer
 * converts received values and forwards them to every subgroup reached by a link whose send flag
 * is set. The type fields drive both conversions and the cached VarDef, and setters clear the
 * caches that depend on them.
 */
package com.welrator.eib;

import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.EibDataFactory;
import com.welrator.eibbus.data.EibDataRaw;
import com.welrator.eibbus.data.EibType;
import com.welrator.eibbus.data.EibTypeDef;
import com.welrator.tp.comp.Logger;

import java.util.Comparator;
import java.util.Iterator;

public class DeviceObject extends EibObj implements EibVirtualProducer, EibVirtualDevice {
  
  protected static final Logger log = Logger.getLogger(DeviceObject.class);
  protected String name;    //symbolic name
  protected int number;     //number of device object
  /**
   * -1 means no type; only values 0 to 15 are treated as a real raw type by the conversions.
   */
  protected int type;       //type for read/write whithout transmission converters projection
  /**
   * A value above 0 selects a projection type; eibSubType below 0 means no subtype.
   */
  protected int eibType;    //projection type
  protected int eibSubType; //and subtype
  protected boolean read;   //read from this
  protected boolean write;  //write to this
  /**
   * Transient, so it is not serialized; constructors without an objid argument set it to 0.
   */
  protected transient int objid;

  protected EibContainer subGroupLinks = new EibContainer();

  public DeviceObject(int id, String name, int number, EibType _eibType, boolean read, boolean write) {
    super(new ObjId(id));
    this.name = name;
    this.number = number;
    this.read = read;
    this.write = write;
    objid = 0;

    // Fills type, eibType and eibSubType from the given type, or sets all three to -1 when it is
    // null; it runs before postInit.
    setEibType(_eibType);
    postInit();
  }

  public DeviceObject(String name, int number, EibType _eibType, boolean read, boolean write) {
    super(ObjId.genId());
    this.name = name;
    this.number = number;
    this.read = read;
    this.write = write;
    objid = 0;

    setEibType(_eibType);
    postInit();
  }

  public DeviceObject(int id, String name, int number, EibType _eibType, boolean read, boolean write, int objid) {
    super(new ObjId(id));
    this.name = name;
    this.number = number;
    this.read = read;
    this.write = write;
    this.objid = objid;

    setEibType(_eibType);
    postInit();
  }

  public DeviceObject(String name, int number, EibType _eibType, boolean read, boolean write, int objid) {
    super(ObjId.genId());
    this.name = name;
    this.number = number;
    this.read = read;
    this.write = write;
    this.objid = objid;

    setEibType(_eibType);
    postInit();
  }

  protected EibContainer[] getContainers() {
    return new EibContainer[]{subGroupLinks};
  }

  public boolean addSubGroupLink(DeviceObject2SubGroup link) throws EibDuplicateLinkException {
    return subGroupLinks.add(link);
  }

  /**
   * Returns the first link whose destination id equals the subgroup's id, or null; the subGroup
   * argument must not be null.
   */
  public DeviceObject2SubGroup getSubGroupLink(SubGroup subGroup) {
    for (Iterator iter = subGroupLinks.iterator(); iter.hasNext();) {
      DeviceObject2SubGroup link = (DeviceObject2SubGroup) iter.next();
      if (subGroup.getId().equals(link.dstId)) {
        return link;
      }
    }
    return null;
  }

  public DeviceObject2SubGroup removeSubGroupLink(DeviceObject2SubGroup link) {
    return (DeviceObject2SubGroup) subGroupLinks.remove(link);
  }

  public Iterator subGroupLinks() {
    return subGroupLinks.iterator();
  }
  
  public Iterator subGroupLinks(Comparator comp) {
    return subGroupLinks.iterator(comp);
  }

  public int getObjId() {
    return objid;
  }

  public Device getDevice() {
    EibObj parent = getParent();
    if (parent != null && parent instanceof Device) {
      return (Device) parent;
    } else {
      return null;
    }
  }

  public String toString(String prefix) {
    StringBuilder sb = new StringBuilder(prefix);
    sb.append("DevObj[ name='");
    sb.append(name);
    sb.append("' num=");
    sb.append(number);
    sb.append(" type=");
    sb.append(type);
    sb.append(" ");
    sb.append(getEibTypeDef());
    
    if (read) {
      sb.append(" READ");
      if (write) {
        sb.append("/WRITE");
      }
    } else if (write) {
      sb.append(" WRITE");
    }
    
    sb.append(" id=");
    sb.append(getId());
    sb.append("\n");
    sb.append(prefix);
    sb.append("  linked SubGroups=\n");
    sb.append(subGroupLinks.toString(prefix + "    "));
    sb.append("\n");
    sb.append(prefix);
    sb.append("]");
    
    return sb.toString();
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
    notify(1);
  }

  /**
   * Example: eibType 9 with eibSubType 1 uses the two-argument makeEibType, and eibSubType -1 uses
   * the one-argument form. After setEibType(null) all three fields are -1, so the result falls to
   * the default for raw type -1.
   */
  public EibType getEibType() {
    if (eibType > 0) {
      if (eibSubType >= 0) return EibType.Helper.makeEibType(eibType, eibSubType);
      else return EibType.Helper.makeEibType(eibType);
    } else {
      return EibType.Helper.makeDefaultEibTypeForRawType(type);
    }
  }

  
  /**
   * Устанавливает тип {@link EibType}, в который проецируются значения серии {@link EibDataRaw} объекта.
   */
  public synchronized void setEibType(EibType _eibType) {
    // Drops the cached VarDef so that getOutDef rebuilds it from the new type fields.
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
    } else {
      return null;
    }
  }
  
  public int getNumber() {
    return number;
  }

  /**
   * Checks sibling objects on the same device for the new number before changing it; an unchanged
   * number returns without notifying.
   */
  public void setNumber(int _number) throws EibDuplicateAddressException {
    if (number == _number) return;
    else {
      Device dev = getDevice();
      if (dev != null) {
        DeviceObject obj = dev.getObjectByNumber(_number);
        if (obj != null) {
          throw new EibDuplicateAddressException("DeviceObject number " + _number + " is duplicated!");
        }
      }

      number = _number;
      notify(0);
    }
  }

  public int getRawType() {
    return type;
  }
  
  public boolean getRead() {
    return read;
  }

  public boolean getWrite() {
    return write;
  }

  public int getObjid(){
    return objid;
  }
  
  public void setRawType(int type) {    
    varDef = null;
    this.type = type;
    notify(4);
  }

  public void setRead(boolean read) {
    this.read = read;
    notify(0);
  }

  /**
   * Drops the cached IODefs, because getIODefs decides from write whether to attach a consumer.
   */
  public synchronized void setWrite(boolean write) {
    this.write = write;
    defs = null;
    notify(0);
  }

  public void setObjid(int objid){
    this.objid = objid;
  }

  /**
   * Shared by onWrite and onReadResponse, so a hint seen by one path also affects the other.
   */
  private transient long prevEibHint = -1;
  
  /**
   * Ignores only a hint equal to the last one, so unlike onReadResponse it still accepts a lower
   * hint.
   */
  void onWrite(long hint, EibDataRaw data) {
    Object o = data;

    synchronized(this) {
      if (prevEibHint == hint) return;
      prevEibHint = hint;
    }

    // Retypes a copy rather than the received object. Example: data of raw type 3 on an object of
    // type 1 becomes a new EibDataRaw with type 1.
    if (type >= 0 && type <= 15) { //is object have real raw type?
      if (data.getType() != type) {
        o = new EibDataRaw((EibData) data); //create new dataraw object
        ((EibDataRaw)o).setType(type);
      }
    }

    // When makeEibType returns null, the raw value is passed on without projection.
    EibType eType = EibType.Helper.makeEibType(eibType, eibSubType);
    if (eType != null) {
      o = EibDataFactory.makeData(eType, (EibDataRaw) o);
    }
    
    Device dev = getDevice();
    String devName = dev != null ? dev.getName() : null; 
    
    if (log.isDebugEnabled()) log.debug("--Device(" + devName + ")-DevObject(" + name + ").onWrite=" + o);
    
    getProducerHelper().set(hint, o);
  }
  
  /**
   * Ignores any hint equal to or lower than the last accepted one.
   */
  void onReadResponse(long hint, EibDataRaw data) {
    Object o = data;
    synchronized(this) {
      if (hint <= prevEibHint) return;
      prevEibHint = hint;
    }

    if (type >= 0 && type <= 15) { //is object have real raw type?
      if (data.getType() != type) {
        o = new EibDataRaw((EibData) data); //create new dataraw object
        ((EibDataRaw)o).setType(type);
      }
    }

    EibType eType = EibType.Helper.makeEibType(eibType, eibSubType);
    if (eType != null) {
      o = EibDataFactory.makeData(eType, (EibDataRaw) o);
    }
    
    Device dev = getDevice();
    String devName = dev != null ? dev.getName() : null; 
    
    if (log.isDebugEnabled()) log.debug("--Device(" + devName + ")-DevObject(" + name + ").onReadResponse=" + o);
    
    getProducerHelper().set(hint, o);
  }

  /**
   * Отдельный класс, который порождает {@link ProducerHelper} 
   */
  private class ProducerPeer extends ProducerHelper {
    DeviceObject thiz;
    ProducerPeer(DeviceObject _thiz) { 
      super(_thiz, null, _thiz);
      thiz = _thiz;
    }
    public VarDef getOutDef() { return thiz.getOutDef(); }
    public boolean pollData() { return thiz.pollData(); }
    public Object getData() { return thiz.getData(); }
  }

  /**
   * Created lazily under the object lock, so each object gets one peer. The field is transient, so
   * after deserialization a new peer is built on first use.
   */
  private final synchronized ProducerHelper getProducerHelper() {
    if (producer == null) producer = new ProducerPeer(this);
    return producer;
  }

  protected transient VarDef varDef = null;
  protected transient ProducerPeer producer = null;
  
  
  /******************************* Producer interface implementation *****************************/
  public EibVirtualDevice getVirtualDevice() {
    return this;
  }
  
  /**
   * Cached until setEibType or setRawType clears it.
   */
  public synchronized VarDef getOutDef() {
    if (varDef == null) varDef = new VarDef(7, eibType, eibSubType);
    return varDef;
  }

  /**
   * Accepts any consumer that is not null.
   */
  public VarComp canAttach(EibVirtualConsumer consumer) {
    if (consumer == null) return VarComp.NULL;
    return VarComp.OK;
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
  
  /**
   * Returns false when the object is not readable. Only subgroups reached by send links are
   * polled. Because of ||, once one subgroup returns true the later ones are not polled.
   */
  public boolean pollData() {
    if (!read) return false;
    
    boolean result = false;
    for (Iterator iter = subGroupLinks(); iter != null && iter.hasNext();) {
      DeviceObject2SubGroup link = (DeviceObject2SubGroup) iter.next();
      if (link.send) {
        SubGroup dst = link.getSubGroup();
        if (dst != null) result = result || dst.pollData();
      }
    }
    
    return result;
  }

  /**
   * No value is stored here; values reach consumers only through onWrite and onReadResponse.
   */
  public Object getData() {
    return null;
  }

  protected transient ConsumerPeer consumer = null;
  
  /******************* генерация общего {@link ConsumerHelper} *******************/
  private class ConsumerPeer extends ConsumerHelper {
    DeviceObject thiz;
    
    ConsumerPeer(DeviceObject _thiz) {
      super(_thiz);
      thiz = _thiz;
    }
    
    /**
     * Converts to the projection type when one exists, otherwise to the raw type when it lies in 0
     * to 15, and drops the value when conversion gives null. With neither type the data passes
     * unchanged to every send-linked subgroup.
     */
    protected void onData(long hint, Object data) {
      EibType eType = EibType.Helper.makeEibType(eibType, eibSubType);
      if (eType != null) {
        data = EibDataFactory.makeData(eType, data);
        if (data == null) return;
      } else if (type >= 0 && type <= 15) {
        data = EibDataFactory.makeRawData(type, data);
        if (data == null) return;
      }
      
      for (Iterator iter = subGroupLinks(); iter != null && iter.hasNext(); ) {
        DeviceObject2SubGroup link = (DeviceObject2SubGroup) iter.next();
        if (link.send) {
          SubGroup dst = link.getSubGroup();
          if (dst != null) dst.onData(hint, data);
        }
      }
      
    }

    /**
     * The input definition is the same VarDef as the object's output definition.
     */
    public VarDef getInDef() {
      return thiz.getOutDef();
    }
    
    public VarComp canAttach(EibVirtualProducer p) {
      if (p == null) return VarComp.NULL;
      return VarComp.OK;
    }
    
  }
  
  /**
   * Same lazy, locked creation as the producer helper.
   */
  private final synchronized ConsumerHelper getConsumerHelper() {
    if (consumer == null) consumer = new ConsumerPeer(this);
    return consumer;
  }
  
  
  /******************************* Consumer interface implementation *****************************/
  
  public boolean isConsumer() {
    return write;
  }
  
  public EibVirtualConsumer getConsumer() {
    if (!isConsumer()) return null;
    return getConsumerHelper();
  }

  /**
   * Control events always reach the producer helper, and reach the consumer helper only when the
   * object is writable.
   */
  public void onCtrl(long hint, int event, Object data) {
    getProducerHelper().onCtrl(hint, event, data);
    EibVirtualConsumer c = getConsumer();
    if (c != null) c.onCtrl(hint, event, data);
  }

  public boolean onIdle() {
    return false;
  }

  public String getDevTypeName() {
    return "DeviceObject";
  }

  public String getDevTypeShortName() {
    return "DevObj";
  }

  public String getDevName() {
    return getName();
  }

  public void setDevName(String newName) {
    setName(newName);
  }

  private transient EibVirtualDevice.IODefs defs = null;
  
  /**
   * Builds one group holding a single IODef. Its consumer slot is filled only for writable
   * objects, and the cache is rebuilt after setWrite clears it.
   */
  private final synchronized EibVirtualDevice.IODefs getIODefs() {
    if (defs == null) {
      defs = new EibVirtualDevice.IODefs(this);
      EibVirtualDevice.IOGroup grp = new EibVirtualDevice.IOGroup("Transmit/Receive", "Transmit/Receive");
      if (this.isConsumer()) grp.addIODef(new EibVirtualDevice.IODef("", "", "", 38, (EibVirtualConsumerEx)this.getConsumer(), this));
      else grp.addIODef(new EibVirtualDevice.IODef("", "", "", 38, null, this));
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

  public EibVirtualDevice.IOGroup getIOGroup(int index) {
    return getIODefs().getIOGroup(index);
  }

  public Iterator getIODefsIterator() {
    return getIODefs().getIODefsIterator();
  }

  public int getIODefsCount() {
    return getIODefs().getIODefsCount();
  }

  public EibVirtualDevice.IODef getIODef(String name) {
    return getIODefs().getIODef(name);
  }

  public EibVirtualDevice.IODef getIODef(int index) {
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
   * Example: a device shown as "1.2.5 Lamp" with number 3 and name "Switch" gives "[1.2.5 Lamp].3
   * Switch"; without a device, "[x].3 Switch".
   */
  public String getDisplayName() {
    Device dev = getDevice();
    
    if (dev != null) {
      return "[" + dev.getDisplayName() + "]." + Integer.toString(number) + " " + name;
    } else {
      return "[x]." + Integer.toString(number) + " " + name;
    }
  }
}
