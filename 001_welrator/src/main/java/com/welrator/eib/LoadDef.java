/*
 * Binds a named, typed value definition to a consumer object (a sub group, or one IO definition of
 * a virtual device) and converts values in both directions between that object and the project.
 * Outgoing values are clamped and scaled by type in getValueForSending; incoming ones are
 * normalised in convertReceivedValue and reach the project through a lazily built ConsumerHelper.
 * onCtrl attaches that helper to the peer producer and starts polling. Per-owner Load objects and
 * keyed Schedule objects are cached in transient maps and written back to project storage under
 * two keys. One flags bitfield drives usage options and BACnet export.
 */
package com.welrator.eib;

import com.welrator.eib.ctrl.ConsumerHelper;
import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.tp.comp.Logger;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;

/** Internal representation of KNX Writable/Pollable/Monitorable Entity.
 */
@SuppressWarnings("unchecked")
public class LoadDef extends EibObj implements LoadDefIface, CtrlIface
{
  protected final static Logger log = Logger.getLogger(LoadDef.class);

  protected String name;
  /**
   * Transient and only used as a fallback: postInit and getConsumerId use it when consumerId is
   * null.
   */
  protected transient ObjId subGroupId = null;
  protected ObjId consumerId = null; // Can point to SubGroup or Virtual Device
  /**
   * Identifies one IO definition inside the virtual device that consumerId points to; while null,
   * the consumer object itself is used as consumer or producer.
   */
  protected String ioDefId = null;
  /**
   * Type code compared against the T_ constants; every constructor overwrites this default.
   */
  protected int type = 100;
  /**
   * Bounds used to clamp outgoing values and schedule values; a null bound turns off clamping on
   * that side.
   */
  protected Number min = null, max = null, step = null;
  /**
   * Bitfield; the bits under mask 192 hold the BACnet object type, and the other bits are read
   * through the named F_ constants.
   */
  protected int flags = 0;
  /**
   * Milliseconds between polls, as the property choices show (0, 60*1000, ...); 0 or less means no
   * periodic polling in onCtrl.
   */
  protected int pollInterval = 0;
  /**
   * Null means getUnit derives the unit from the type.
   */
  protected String unit = null;
  /**
   * Export number for BACnet; isBacNetDisabled treats zero or negative as not exported, and
   * setBacNetObjectNumber keeps positive values unique in the project.
   */
  protected int bacNetObjectNumber = 0;

  /**
   * Uses the fixed id; a virtual consumer gets flags 7 and anything else flags 1. postInit runs
   * last because it reads consumerId.
   */
  public LoadDef(int id, String _name, EibObj consumer, int _type) {
    super(new ObjId(id));
    if(consumer instanceof EibVirtualConsumer)
      flags = 7;
    else
      flags = 1;
    name = _name;
    consumerId = consumer.getId();
    type = _type;
    postInit();
  }
  /**
   * Same as above, but the name is taken from the consumer's display name.
   */
  public LoadDef(int id, EibObj consumer, int _type) {
    super(new ObjId(id));
    if(consumer instanceof EibVirtualConsumer)
      flags = 7;
    else
      flags = 1;
    name = consumer.getDisplayName();
    consumerId = consumer.getId();
    type = _type;
    postInit();
  }
  /**
   * Same flag and consumer setup, with a freshly generated id.
   */
  public LoadDef(String _name, EibObj consumer, int _type) {
    super(ObjId.genId());
    name = _name;
    if(consumer instanceof EibVirtualConsumer)
      flags = 7;
    else
      flags = 1;
    consumerId = consumer.getId();
    type = _type;
    postInit();
  }

  /**
   * Generated id, and the name comes from the consumer's display name.
   */
  public LoadDef(EibObj consumer, int _type) {
    super(ObjId.genId());
    if(consumer instanceof EibVirtualConsumer)
      flags = 7;
    else
      flags = 1;
    name = consumer.getDisplayName();
    consumerId = consumer.getId();
    type = _type;
    postInit();
  }

  /**
   * Derives type and bounds from the IO definition's VarDef. The fallbacks run in order: first the
   * producer's out def, then the consumer's in def, each used only while the current def is still
   * null or T_ANY. Example: a T_BOOL def gives T_OnOff with min 0, max 1, step 1.
   */
  public LoadDef(ObjId id, String _name, EibVirtualDevice.IODef iodef) {
    super(id);
    if(iodef.isConsumer())
      flags = 7;
    else
      flags = 1;
    // A null name falls back to the IO definition's name.
    name = _name != null ? _name : iodef.getName();
    consumerId = iodef.getVirtualDevice().getId();
    ioDefId = iodef.getId();
    VarDef vd = iodef.getVarDef();
    // The IO definition's own VarDef is preferred; the producer's output def is tried next.
    if(vd == null || vd.getType() == VarDef.T_ANY)
      vd = iodef.getProducer() != null ? iodef.getProducer().getOutDef() : null;
    // The consumer's input def is the last resort.
    if(vd == null || vd.getType() == VarDef.T_ANY) {
      if(iodef.getConsumer() != null)
        vd = iodef.getConsumer().getInDef();
    }
    if(vd != null) {
      switch(vd.getType()) {
        case VarDef.T_BOOL:
          type = T_OnOff;
          min = 0;
          max = 1;
          step = 1;
          break;
        case VarDef.T_INT:
        case VarDef.T_FLOAT:
        case VarDef.T_ENUM:
          type = T_Value;
          min = vd.getMin();
          max = vd.getMax();
          step = vd.getStep();
          break;
        case VarDef.T_STRING:
        case VarDef.T_TIME:
        case VarDef.T_DATE:
          type = T_String;
          min = vd.getMin();
          max = vd.getMax();
          step = vd.getStep();
          break;
        // T_ANY and any kind not listed end up as T_Value with no bounds set.
        default:
          type = T_Value;
      }
    } else {
      type = T_Value;
    }
    postInit();
  }

  /**
   * Wraps the int id and delegates to the main IODef constructor.
   */
  public LoadDef(int id, String _name, EibVirtualDevice.IODef iodef) {
    this(new ObjId(id), _name, iodef);
  }

  public LoadDef(String _name, EibVirtualDevice.IODef iodef) {
    this(ObjId.genId(), _name, iodef);
  }

  /**
   * Passing iodef.getName() has the same effect as passing null, because the main constructor
   * falls back to that name anyway.
   */
  public LoadDef(EibVirtualDevice.IODef iodef) {
    this(ObjId.genId(), iodef.getName(), iodef);
  }

  /**
   * Called after the subclass fields are set; it keeps whichever id ends up as the consumer id and
   * calls fixIdGen on it. If both consumerId and subGroupId are null, nothing is fixed.
   */
  protected void postInit() {
    super.postInit();
    if(consumerId == null) { // fall back to the sub group id
      consumerId = subGroupId;
      if(consumerId != null)
        consumerId.fixIdGen();
    } else {
      consumerId.fixIdGen();
    }
  }

  /**
   * This definition has no child containers.
   */
  protected EibContainer[] getContainers() {
    return null;
  }

  /**
   * Removes both persisted maps (loads and schedules) stored under this id, so they do not outlive
   * the definition; nothing happens when the object is not in a project.
   */
  protected void onDelete() {
    PersistentStorage storage = getProject();
    if(storage != null) {
      log.fatal("LoadDef is Deleted!!! "+ this.toString());
      storage.storageRemove(getId(), LOADS_KEY);
      storage.storageRemove(getId(), SCHEDULES_KEY);
    }
  }

  /**
   * Applies the same fallback to subGroupId that postInit uses.
   */
  public ObjId getConsumerId() {
    if(consumerId != null)
      return consumerId;
    return subGroupId;
  }

  /**
   * Returns null when the object is detached from a project or the id is not found.
   */
  public EibObj getConsumer() {
    Project prj = getProject();
    if(prj != null) {
      return prj.get(getConsumerId());
    }
    return null;
  }

  /**
   * With an IO definition id and a virtual device, asks the device for the consumer side of that
   * IO definition. Otherwise the object itself is used if it is a consumer. Anything else gives
   * null.
   */
  public EibVirtualConsumer getVirtualConsumer() {
    EibObj obj = getConsumer();
    if(ioDefId != null && obj instanceof EibVirtualDevice)
      return ((EibVirtualDevice)obj).getConsumer(ioDefId);
    else if(obj instanceof EibVirtualConsumer)
      return (EibVirtualConsumer)obj;
    return null;
  }

  /**
   * Producer counterpart of getVirtualConsumer, resolved the same way.
   */
  public EibVirtualProducer getVirtualProducer() {
    EibObj obj = getConsumer();
    if(ioDefId != null && obj instanceof EibVirtualDevice)
      return ((EibVirtualDevice)obj).getProducer(ioDefId);
    else if(obj instanceof EibVirtualProducer)
      return (EibVirtualProducer)obj;
    return null;
  }

  /**
   * For a device shown as "Hall" with IO definition "Lamp", the result is "Hall-Lamp". Falls back
   * to the plain display name when the IO definition is not found, and to "Unknown" when the
   * consumer cannot be resolved.
   */
  public String getConsumerName() {
    EibObj obj = getConsumer();
    if(obj != null) {
      if(ioDefId != null && obj instanceof EibVirtualDevice) {
        EibVirtualDevice.IODef iodef = ((EibVirtualDevice)obj).getIODef(ioDefId);
        if(iodef != null) {
          return obj.getDisplayName()+"-"+iodef.getName();
        }
      }
      return obj.getDisplayName();
    }
    return "Unknown";
  }

  public String getDisplayName() {
    return "Load: "+getConsumerName();
  }

  public String getName() {
    return name;
  }
  public void setName(String _name) {
    name = _name;
    notify(1);
  }

  public int getType() {
    return type;
  }
  public void setType(int _type) {
    type = _type;
    notify(4);
  }

  public Number getMin() {
    return min;
  }
  public void setMin(Number _min) {
    min = _min;
    notify(0);
  }

  public Number getMax() {
    return max;
  }
  public void setMax(Number _max) {
    max = _max;
    notify(0);
  }

  public Number getStep() {
    return step;
  }
  public void setStep(Number _step) {
    step = _step;
    notify(0);
  }

  public int getFlags() {
    return flags;
  }
  public void setFlags(int flags) {
    this.flags = flags;
    notify(0);
  }
  /**
   * Returns only the masked bits; for example flags 193 with mask 192 gives 192.
   */
  public int getFlags(int mask) {
    return (flags & mask);
  }
  /**
   * Replaces only the masked bits; for example flags 7, mask 192, value 64 gives 71.
   */
  public void setFlags(int mask, int flags) {
    this.flags = (this.flags & (~mask)) | (flags & mask);
  }
  /**
   * True only if every bit of the argument is set; for example flag 3 tested against flags 1 gives
   * false.
   */
  public boolean getFlag(int flag) {
    return (flags & flag) == flag;
  }
  public void setFlag(int flag, boolean enable) {
    if(enable)
      flags |= flag;
    else
      flags &= ~flag;
    notify(0);
  }
  public int getPollInterval() {
    return pollInterval;
  }
  public void setPollInterval(int pollInterval) {
    this.pollInterval = pollInterval;
    notify(0);
  }
  /**
   * An explicit unit always wins. Otherwise the unit follows the type, and T_Value, T_Trigger and
   * unknown types give an empty string.
   */
  public String getUnit() {
    if(unit != null)
      return unit;
    switch(getType()) {
      case T_OnOff:
        return "On/Off";
      case T_UpDown:
        return "Up/Down";
      case T_Percent:
      case T_Percent8Bit:
        return "%";
      case T_Temperature:
        return "\u00b0C";
      case T_StartStop:
        return "Start/Stop";
      case T_OpenClose:
        return "Open/Close";
      case T_EnableDisable:
        return "Enable/Disable";
      case T_CloseOpen:
        return "Close/Open";
      case T_StopStart:
        return "Stop/Start";
      case T_DisableEnable:
        return "Disable/Enable";
      case T_DownUp:
        return "Down/Up";
      case T_OffOn:
        return "Off/On";
      case T_Value:
        return "";
      case T_Trigger:
        return "";
      case T_String:
        return "String";
      case T_ColorRGB:
        return "RGB";
      case T_ColorRGBW:
        return "RGBW";
      default:
        return "";
    }
  }
  /**
   * While no explicit unit is stored, setting the derived default is ignored, so the unit keeps
   * following the type. Example: with type T_Percent, setUnit("%") leaves unit null.
   */
  public void setUnit(String unit) {
    if(this.unit == null && getUnit().equals(unit))
      return;
    this.unit = unit;
    notify(0);
  }

  public int getBacNetObjectNumber() {
    return bacNetObjectNumber;
  }

  /**
   * An unchanged number returns early. That early return also ensures the scan below cannot match
   * this object's own entry. Only positive numbers are checked against every LoadDef in the
   * project, and a match throws. Zero or negative values skip the check.
   */
  public void setBacNetObjectNumber(int oid) {
    if(bacNetObjectNumber == oid)
      return;
    if(oid> 0 && getProject() != null) {
      Iterator<LoadDef> iter = getProject().getLoadDefs();
      for(;iter.hasNext();) {
        LoadDef ld = iter.next();
        if(ld.getBacNetObjectNumber() == oid)
          throw new IllegalArgumentException("Duplicate BACnet Object Number #"+oid+" in '"+ld.getName()+"'!");
      }
    }
    bacNetObjectNumber = oid;
    notify(0);
    return;
  }

  /**
   * Shared boxed results for the two-state types.
   */
  private final static Integer ZERO = new Integer(0);
  private final static Integer ONE = new Integer(1);

  /**
   * Binary types collapse to 1 or 0 through longValue, so 0.4 becomes 0. Percent types are clamped
   * to min/max first and then to 0..100. T_Percent8Bit then scales to 0..255 with rounding: 50
   * gives (int)(127.5+0.5) = 128, and 100 gives 255. Strings pass through unchanged, RGB keeps the
   * low 24 bits, and other types are clamped to min/max only. Null input gives null.
   */
  protected Number getValueForSending(Number value) {
    if(value == null)
      return null;
    double percent;
    switch(getType()) {
      case T_OnOff:
      case T_UpDown:
      case T_StartStop:
      case T_OpenClose:
      case T_EnableDisable:
      case T_CloseOpen:
      case T_StopStart:
      case T_DisableEnable:
      case T_DownUp:
      case T_OffOn:
        if (value.longValue() != 0)
          return ONE;
        return ZERO;
      case T_Percent:
        if (min != null && value.doubleValue() <= min.doubleValue())
          value = min;
        else if (max != null && value.doubleValue() >= max.doubleValue())
          value = max;
        percent = value.doubleValue();
        if(percent < 0)
          percent = 0;
        else if(percent > 100)
          percent = 100;
        return percent;
      case T_Percent8Bit: // percent scaled to 0 .. 255
        if (min != null && value.doubleValue() <= min.doubleValue())
          value = min;
        else if (max != null && value.doubleValue() >= max.doubleValue())
          value = max;
        percent = value.doubleValue();
        if(percent < 0)
          percent = 0;
        else if(percent > 100)
          percent = 100;
        return (int)(percent*2.55+0.5);
      case T_String:
        return value;
      case T_ColorRGB:
        return value.intValue() & 0x00FFFFFF;
      case T_ColorRGBW:
        return value.intValue() & 0xFFFFFFFF;
      default:
        if (min != null && value.doubleValue() <= min.doubleValue())
          value = min;
        else if (max != null && value.doubleValue() >= max.doubleValue())
          value = max;
    }
    return value;
  }

  /**
   * Strings are first parsed through Helper.parseValue. If parsing fails or returns null, they
   * fall through to the type-based conversion below.
   */
  public Number convertReceivedValue(Object value) {
    if(value == null)
      return null;
    else if(value instanceof String) {
      try {
        Number res = LoadDefIface.Helper.parseValue((String)value, this);
        if(res !=null)
          return res;
      } catch(ParseException pe) {
      }
    }
    Number res;
    switch(getType()) {
      // This first group of two-state types maps any nonzero value to 1 and zero to 0.
      case T_OnOff:
      case T_UpDown:
      case T_StartStop:
      case T_OpenClose:
      case T_EnableDisable:
        res = NativeTypeConverter.makeLong(value);
        if(res == null)
          return null;
        if (res.longValue() != 0)
          return 1;
        return 0;
      // This second group is inverted: a received 0 becomes 1, and any nonzero value becomes 0.
      case T_CloseOpen:
      case T_StopStart:
      case T_DisableEnable:
      case T_DownUp:
      case T_OffOn:
        res = NativeTypeConverter.makeLong(value);
        if(res == null)
          return null;
        if (res.longValue() == 0)
          return 1;
        return 0;
      // Undoes the 0..255 scaling; for example 255 gives 100.0 and 128 gives about 50.2.
      case T_Percent8Bit:
        res = NativeTypeConverter.makeDouble(value);
        if(res == null)
          return null;
        return res.doubleValue()/2.55;
      case T_Percent:
        return NativeTypeConverter.makeDouble(value);
      // Numbers are returned as they are; other objects are converted to a double.
      case T_String:
        if(value instanceof Number)
          return (Number)value;
        else
          return NativeTypeConverter.makeDouble(value);
      case T_ColorRGB:
        return (int)(NativeTypeConverter.makeLong(value) & 0x00FFFFFFL);
      case T_ColorRGBW:
        return (int)(NativeTypeConverter.makeLong(value) & ~0L);
      default:
        return NativeTypeConverter.makeDouble(value);
    }
  }

  /**
   * Numbers are formatted according to the type; anything else goes through the native string
   * conversion.
   */
  public String convertReceivedValueToStr(Object value) {
    if(value == null)
      return null;
    else if(value instanceof Number)
      return LoadDefIface.Helper.toString((Number)value, getType());
    else
      return NativeTypeConverter.makeString(value);
  }

  /**
   * Converts the value with getValueForSending and pushes it into the resolved consumer, stamped
   * with the current time. Dispatch is tried in order: SubGroup, Variable, then
   * EibVirtualConsumerEx. Returns false for a null value, a missing consumer or any other consumer
   * kind.
   */
  public boolean sendTestLoad(Number value) {
    EibVirtualConsumer consumer = getVirtualConsumer();
    if(consumer != null) {
      Number sendValue = getValueForSending(value);
      if(sendValue != null) {
        if(consumer instanceof SubGroup)
          ((SubGroup)consumer).onData(System.currentTimeMillis(), sendValue);
        else if(consumer instanceof Variable)
          ((Variable)consumer).onData(System.currentTimeMillis(), sendValue);
        else if(consumer instanceof EibVirtualConsumerEx) {
          ((EibVirtualConsumerEx)consumer).setData(sendValue);
        } else
          return false;
        return true;
      }
    }
    return false;
  }

  /**
   * T_String sends the text unchanged. Other types are parsed and then converted like the numeric
   * overload. A parse error is logged and returns false without sending anything.
   */
  public boolean sendTestLoad(String value) {
    EibVirtualConsumer consumer = getVirtualConsumer();
    if(consumer != null) {
      Object sendValue;
      if(getType() == T_String)
        sendValue = value;
      else {
        try {
          sendValue = LoadDefIface.Helper.parseValue(value, this);
        } catch(ParseException pe) {
          log.warn("Unable to convert '"+value+"' to "+toString());
          return false;
        }
        sendValue = getValueForSending((Number)sendValue);
      }
      if(sendValue != null) {
        if(consumer instanceof SubGroup)
          ((SubGroup)consumer).onData(System.currentTimeMillis(), sendValue);
        else if(consumer instanceof Variable)
          ((Variable)consumer).onData(System.currentTimeMillis(), sendValue);
        else if(consumer instanceof EibVirtualConsumerEx) {
          ((EibVirtualConsumerEx)consumer).setData(sendValue);
        } else
          return false;
        return true;
      }
    }
    return false;
  }

  private final static String LOADS_KEY = "loads.for.def";
  /**
   * Shared map keyed by owner ObjId or by String key; it is filled lazily by getLoads.
   */
  protected transient HashMap loads = null;
  /**
   * Loads the map from project storage, or creates one and stores it at once, so later storageSet
   * calls write this same map. Without a project, the map lives only in memory.
   */
  private synchronized HashMap getLoads() {
    if(loads == null) {
      PersistentStorage storage = getProject();
      if(storage != null) {
        loads = (HashMap)storage.storageGet(getId(), LOADS_KEY);
        if(loads == null) {
          loads = new HashMap();
          storage.storageSet(getId(), LOADS_KEY, loads);
        }
      } else {
        loads = new HashMap();
      }
    }
    return loads;
  }

  /**
   * getLoads is called first so that the loads field is set before it is read directly. The map is
   * rewritten and flushed only when the modified load belongs to this definition.
   */
  protected void onLoadModify(Load load) {
    getLoads();
    if(loads.containsKey(load.ownerId)) {
      PersistentStorage storage = getProject();
      if(storage != null) {
        storage.storageSet(getId(), LOADS_KEY, loads);
        storage.storageFlush(15000);
      }
    }
  }

  /**
   * getLoad fills the loads field through getLoads, which makes the direct put below possible. An
   * existing owner returns its current Load, so duplicates are not created.
   */
  public synchronized Load addLoad(ObjId ownerId) {
    Load load = getLoad(ownerId);
    if(load == null) {
      load = new Load(ownerId);
      load.setLoadDef(this);
      loads.put(ownerId, load);
      PersistentStorage storage = getProject();
      if(storage != null)
        storage.storageSet(getId(), LOADS_KEY, loads);
    }
    return load;
  }

  /**
   * Same as the ObjId variant, but keyed by string in the same map.
   */
  public synchronized Load addLoad(String key) {
    Load load = getLoad(key);
    if(load == null) {
      load = new Load(key);
      load.setLoadDef(this);
      loads.put(key, load);
      PersistentStorage storage = getProject();
      if(storage != null)
        storage.storageSet(getId(), LOADS_KEY, loads);
    }
    return load;
  }

  /**
   * Sets the back-reference on every lookup, so each Load returned, including ones read from
   * storage, points at this definition.
   */
  public Load getLoad(ObjId ownerId) {
    Load result = (Load)getLoads().get(ownerId);
    if(result!=null)
      result.setLoadDef(this);
    return result;
  }

  public Load getLoad(String key) {
    Load result = (Load)getLoads().get(key);
    if(result!=null)
      result.setLoadDef(this);
    return result;
  }

  /**
   * Storage is rewritten only when something was actually removed; the result tells the caller
   * whether it was.
   */
  public boolean delLoad(ObjId ownerId) {
    HashMap loads = getLoads();
    if(loads.remove(ownerId) != null) {
      PersistentStorage storage = getProject();
      if(storage != null)
        storage.storageSet(getId(), LOADS_KEY, loads);
      return true;
    }
    return false;
  }

  public boolean delLoad(String key) {
    HashMap loads = getLoads();
    if(loads.remove(key) != null) {
      PersistentStorage storage = getProject();
      if(storage != null)
        storage.storageSet(getId(), LOADS_KEY, loads);
      return true;
    }
    return false;
  }

  /**
   * The key under which the schedule map is stored in project storage.
   */
  private final static String SCHEDULES_KEY = "schedules.for.def";
  protected transient HashMap schedules = null;
  /**
   * On the first load from storage, each schedule gets its back-reference. When both bounds are
   * set and the type allows min/max, each schedule value is clamped: null becomes min, and for min
   * 0 and max 100 a value of 150 becomes 100.
   */
  public synchronized HashMap getSchedules() {
    if(schedules == null) {
      PersistentStorage storage = getProject();
      if(storage != null) {
        schedules = (HashMap)storage.storageGet(getId(), SCHEDULES_KEY);
        if(schedules == null) {
          schedules = new HashMap();
          storage.storageSet(getId(), SCHEDULES_KEY, schedules);
        } else {
          for(Iterator iter = schedules.values().iterator(); iter.hasNext();) {
            Schedule s = (Schedule)iter.next();
            s.setLoadDef(this);
            if (min != null && max != null && LoadDefIface.Helper.isMinMaxValidForType(getType())) { // Validate schedule values...
              if (s.getValue() == null)
                s.setValue(min);
              else if (s.getValue().doubleValue() <= min.doubleValue())
                s.setValue(min);
              else if (s.getValue().doubleValue() >= max.doubleValue())
                s.setValue(max);
            }
          }
        }
      } else {
        schedules = new HashMap();
      }
    }
    return schedules;
  }

  /**
   * Re-attaches the back-reference on every lookup, the same way getLoad does.
   */
  public Schedule getSchedule(String key) {
    Schedule result = (Schedule)getSchedules().get(key);
    if(result!=null)
      result.setLoadDef(this);
    return result;
  }

  /**
   * getSchedules initialises the schedules field before the storageSet call below reads it.
   */
  public synchronized boolean delSchedule(String key) {
    if(getSchedules().remove(key) != null) {
      PersistentStorage storage = getProject();
      if(storage != null)
        storage.storageSet(getId(), SCHEDULES_KEY, schedules);
      return true;
    }
    return false;
  }

  /**
   * A null schedule is ignored. A schedule without a definition adopts this one, while one bound
   * to another id throws. The value is clamped the same way as in getSchedules, and an existing
   * schedule with the same key is replaced.
   */
  public synchronized void setSchedule(Schedule schedule) {
    if(schedule == null)
      return ;
    if(schedule.getLoadDefId() == null)
      schedule.setLoadDef(this);
    else if (!getId().equals(schedule.getLoadDefId()))
      throw new IllegalArgumentException("Schedule is for different LoadDef!");
    if (min != null && max != null && LoadDefIface.Helper.isMinMaxValidForType(getType())) { // Validate schedule values...
      if (schedule.getValue() == null)
        schedule.setValue(min);
      else if (schedule.getValue().doubleValue() <= min.doubleValue())
        schedule.setValue(min);
      else if (schedule.getValue().doubleValue() >= max.doubleValue())
        schedule.setValue(max);
    }
    getSchedules().put(schedule.getKey(), schedule);
    PersistentStorage storage = getProject();
    if(storage != null)
      storage.storageSet(getId(), SCHEDULES_KEY, schedules);
  }

  /**
   * Built once under the lock in getConsumerHelper and reused by every onCtrl branch.
   */
  private transient volatile ConsumerHelper consumerHelper;
  private synchronized ConsumerHelper getConsumerHelper() {
    if(consumerHelper == null) {
      // Accepts data of any VarDef. String and colour types go through the string conversion, and
      // all others through the numeric one. Null results are dropped, and non-null ones are
      // forwarded to the project.
      consumerHelper = new ConsumerHelper(null) {
        public VarDef getInDef() {
          return VarDef.ANY;
        }

        protected void onData(long hint, Object data) {
          if(LoadDef.this.getType() == T_String || LoadDef.this.getType() == T_ColorRGB || LoadDef.this.getType() == T_ColorRGBW) {
            String value = LoadDef.this.convertReceivedValueToStr(data);
            if(value == null)
              return;
            Project prj = LoadDef.this.getProject();
            if(prj != null)
              prj.loadDefUpdate(LoadDef.this, value);
          } else {
            Number value = LoadDef.this.convertReceivedValue(data);
            if(value == null)
              return;
            Project prj = LoadDef.this.getProject();
            if(prj != null)
              prj.loadDefUpdate(LoadDef.this, value);
          }
        }

        // With use-last-data on, a SubGroup gets the poll forwarded first. If that poll returns
        // false, its cached data is replayed with hint -1. A Variable only replays its cached
        // data. In all other cases the default polling runs.
        public boolean pollData() {
          if(LoadDef.this.isUseLastData()) {
            EibObj o = LoadDef.this.getConsumer();
            if(o instanceof SubGroup) {
              SubGroup sg = (SubGroup)o;
              if(sg.pollData()) // Forward Polling to SubGroup
                return true;
              Object lastData = sg.getData();
              if(lastData != null) {
                onData(-1, lastData);
                return true;
              }
              return false;
            } else if(o instanceof Variable) {
              Object lastData = ((Variable)o).getData();
              if(lastData != null) {
                onData(-1, lastData);
                return true;
              }
              return false;
            }
          }
          return super.pollData();
        }
      };
    }
    return consumerHelper;
  }

  /**
   * Caches only a true answer; a false answer is recomputed on each call, so a consumer that
   * appears later is still found.
   */
  public boolean isConsumer() {
    if(isConsumer == null) {
      EibVirtualConsumer o = getVirtualConsumer();
      if(o == null) {
        return false;
      }
      isConsumer = Boolean.TRUE;
    }
    return isConsumer.booleanValue();
  }
  private transient Boolean isConsumer;

  /**
   * Same caching rule as isConsumer, applied to the producer side.
   */
  public boolean isProducer() {
    if(isProducer == null) {
      EibVirtualProducer o = getVirtualProducer();
      if(o == null) {
        return false;
      }
      isProducer = Boolean.TRUE;
    }
    return isProducer.booleanValue();
  }
  private transient Boolean isProducer;

  /**
   * The flag alone is not enough; this definition must also resolve to a virtual consumer.
   */
  public boolean isUsedInMacros() {
    return getFlag(F_UseInMacro) && isConsumer();
  }
  public void setUsedInMacros(boolean enable) {
    setFlag(F_UseInMacro, enable);
  }

  public boolean isUsedInScheduler() {
    return getFlag(F_UseInScheduler) && isConsumer();
  }

  public void setUsedInScheduler(boolean enable) {
    setFlag(F_UseInScheduler, enable);
  }

  /**
   * Graphs need a producer and a numeric type; string, colour and trigger types are excluded.
   */
  public boolean isUsedInGraphs() {
    return getFlag(F_UseInGraph) && isProducer()
              && getType() != T_String
              && getType() != T_ColorRGB
              && getType() != T_ColorRGBW
              && getType() != T_Trigger;
  }

  public void setUsedInGraphs(boolean enable) {
    setFlag(F_UseInGraph, enable);
  }

  public boolean isUsedInAV() {
    return getFlag(F_UseInAV);
  }

  public void setUsedInAV(boolean enable) {
    setFlag(F_UseInAV, enable);
  }

  /**
   * As with the graph and last-data checks, the flag counts only when a producer exists.
   */
  public boolean isPollOnStartupEnabled() {
    return getFlag(F_PollOnStartup) && isProducer();
  }

  public void setPollOnStartupEnabled(boolean enable) {
    setFlag(F_PollOnStartup, enable);
  }

  public boolean isUseLastData() {
    return getFlag(F_UseLastData) && isProducer();
  }

  public void setUseLastData(boolean enable) {
    setFlag(F_UseLastData, enable);
  }

  /**
   * The bits under mask 192 map to Disabled 0, Input 64, Output 128 and Value 192, as in the
   * property list. Input also needs a producer, and Output needs a consumer.
   */
  public boolean isBacNetInput() {
    return getFlags(192) == 64 && isProducer();
  }

  public boolean isBacNetOutput() {
    return getFlags(192) == 128 && isConsumer();
  }

  public boolean isBacNetValue() {
    return getFlags(192) == 192;
  }

  /**
   * Export is off if either the type bits are clear or the object number is not positive.
   */
  public boolean isBacNetDisabled() {
    return getFlags(192) == 0 || getBacNetObjectNumber() <= 0;
  }

  public int getBacNetObjectType() {
    return getFlags(192);
  }

  /**
   * Changes only the two BACnet type bits and leaves the usage flags alone.
   */
  public void setBacNetObjectType(int type) {
    setFlags(192, type);
  }

  /**
   * Starts at -1, so the first event with a hint of 0 or more is accepted.
   */
  private transient long prevEventHint = -1;

  /**
   * An event is processed only if its hint is strictly greater than the last accepted one. The
   * check and the update share one lock, so hints 5, 5, 4 run only once. Every branch ends by
   * passing the event to the helper.
   */
  public void onCtrl(long hint, int event, Object data) {
    synchronized(this) {
      if(hint <= prevEventHint)
        return;
      prevEventHint = hint;
    }
    EibVirtualProducer peerProd = getVirtualProducer();
    switch(event) {
      case 100:
        // If F_Initialized is not set, flags are reset to 7 or 1 depending on isConsumer. Event
        // 100 then falls through into the case-1 steps.
        if(!getFlag(F_Initialized)) {
          if (isConsumer()) { // Fix flags if this LD was consumer at start...
            setFlags(7);
          } else {
            setFlags(1);
          }
        }
      // Registers the helper with the peer producer. Periodic polling starts when the interval is
      // positive, and an immediate poll runs when the poll-on-startup flag is set.
      case 1:
        if(peerProd != null) {
          peerProd.addConsumer(getConsumerHelper());
          int pi = getPollInterval();
          if(pi > 0) {
            getConsumerHelper().setPolling(peerProd, true);
            getConsumerHelper().startPolling(pi);
          }
          if(getFlag(F_PollOnStartup)) {
            getConsumerHelper().setPolling(peerProd, true);
            getConsumerHelper().pollData();
          }
        }
        getConsumerHelper().onCtrl(hint, event, data);
        break;
      // Stops polling and drops the producers before the helper sees the event.
      case 2:
        getConsumerHelper().stopPolling();
        getConsumerHelper().clearProducers();
        getConsumerHelper().onCtrl(hint, event, data);
        break;
      case 10:
        // Only the poll-on-startup poll is repeated here; periodic polling is not restarted.
        if(peerProd != null) { // Poll Data on Ctrl#10 Connected
          ConsumerHelper ch =getConsumerHelper();
          if(getFlag(F_PollOnStartup)) {
            ch.setPolling(peerProd, true);
            ch.pollData();
          }
        }
        getConsumerHelper().onCtrl(hint, event, data);
        break;
      default:
        getConsumerHelper().onCtrl(hint, event, data);
        break;
    }
  }

  /**
   * This object has no idle work, so it always returns false.
   */
  public boolean onIdle() {
    return false;
  }

  private transient PropertyIface[] properties =  null;
  /**
   * Built once; each name matches a getter/setter pair of this class. Poll interval choices are in
   * milliseconds, and BACnet type choices are 0, 64, 128 and 192.
   */
  public synchronized PropertyIface[] getProperties() {
    if(properties == null) { 
      properties = new PropertyIface[] {
        new PropertyHelper(this, "Name", "Name", "Name of this Load Definition", "Name of this Load Definition"),
        new PropertyHelper(this, "Unit", "Unit", "Units of this Load Definition", "Units of this Load Definition"),
        new PropertyHelper(this, "UsedInMacros", "Used In Macros", "If This Load can be used in Macros", "If This Load can be used in Macros"),
        new PropertyHelper(this, "UsedInScheduler", "Used In Scheduler", "If This Load can be used in Scheduler", "If This Load can be used in Scheduler"),
        new PropertyHelper(this, "UsedInGraphs", "Used In Graphs", "If This Load can be used in Graphs", "If This Load can be used in Graphs"),
        new PropertyHelper(this, "UsedInAV", "Used In AV", "If This Load can be used in Audio/Video", "If This Load can be used in Audio/Video"),
        new PropertyHelper(this, "PollOnStartupEnabled", "Poll On Startup", "Poll On Startup", "Poll fresh data when project starts / On KNX Connectivity"),
        new PropertyHelper(this, "PollInterval", new String[]{"Disabled", "Every Minute", "Every 2 mins.", "Every 5 mins.", "Every 10 mins.", "Every 30 mins."}, new Integer[]{0, 60*1000, 2*60*1000, 5*60*1000, 10*60*1000, 30*60*1000}, "Poll Interval", "Poll Interval", "Poll Data on this interval in order to refresh Graphs"),
        new PropertyHelper(this, "UseLastData", "Use Last Data", "Use Last Known Valid Data for Graphs", "Use Last Known Valid Data for Graphs"),
        new PropertyHelper(this, "BacNetObjectNumber", "BACnet OID#", "BACnet Object Number", "If positive - export this load as BACnet object (Binary/Analog) with this Object Number"),
        new PropertyHelper(this, "BacNetObjectType", new String[]{"Disabled", "Input", "Output", "Value"}, new Integer[]{0, 64, 128, 192}, "BACnet Object Type", "BACnet Object Type", "Disable or set BACnet Object Type - one of Disabled/Input/Output/Value."),
      };
    }
    return properties;
  }

  /**
   * Produces output such as prefix + "LoadDef[ name='Lamp' type=... ==> Hall.io1 ]". Bounds are
   * added only for types where min/max apply, and "<null>" is shown when the consumer cannot be
   * resolved.
   */
  public String toString(String prefix) {
    StringBuilder sb = new StringBuilder(prefix);
    sb.append("LoadDef[ name='").append(name);
    sb.append("' type=").append(LoadDefIface.Helper.getTypeName(getType()));
    if(LoadDefIface.Helper.isMinMaxValidForType(getType())) {
      sb.append(" min=").append(min);
      sb.append(" max=").append(max);
      sb.append(" step=").append(step);
    }
    sb.append(" ==> ");
    EibObj consumer = getConsumer();
    if(consumer != null)
      sb.append(consumer.getDisplayName());
    else
      sb.append("<null>");
    if(ioDefId != null)
      sb.append('.').append(ioDefId);
    sb.append(" ]");
    return sb.toString();
  }
}
