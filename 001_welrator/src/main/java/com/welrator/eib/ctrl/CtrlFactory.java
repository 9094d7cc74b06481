/*
 * Registry of virtual device types, grouped by group name and looked up by device name. The static
 * block creates one DeviceDescr per type, and each constructor registers itself, so building a
 * descriptor is enough to publish it. Lookups go through a map from group name to a list of
 * descriptors, and DeviceDescr.newVDevice creates the device class through reflection, fills in
 * default parameters, loads them and wraps the result in a VDevice. Display names and descriptions
 * come from string resources whose keys are built from the lowercased names.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.EibVirtualDeviceEx;
import com.welrator.eib.VDevice;
import com.welrator.eib.VarDef;
import com.welrator.tp.comp.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;

public class CtrlFactory
{
  protected final static Logger log = Logger.getLogger(CtrlFactory.class);

  /*
   * List of devices
   */
  public static class DeviceParam
  {
    /**
     * Parameter key used in the map passed to onLoad.
     */
    String paramName;
    /**
     * A null VarDef marks a constant parameter whose value is always the default; otherwise it
     * bounds the values a user may choose.
     */
    VarDef paramVarDef;
    Object paramDefaultValue;
    public DeviceParam(String name, VarDef varDef, Object defaultValue)
    {
      paramName = name;
      paramVarDef = varDef;
      paramDefaultValue = defaultValue;
    }

    public String getName()
    {
      return paramName;
    }
    
    /**
     * null means constant type
     */
    public VarDef getVarDef()
    {
      return paramVarDef;
    }
    
    public boolean isConstant()
    {
      return paramVarDef == null;
    }
    
    public Object getDefaultValue()
    {
      return paramDefaultValue;
    }
    
    public String getDisplayName()
    {
      // For "inputs" the key is "param.inputs.name"; Locale.ENGLISH keeps the lowercasing
      // independent of the default locale, such as the Turkish dotless i.
      return AbstractDevice.strS("param." + paramName.toLowerCase(Locale.ENGLISH) + ".name");
    }
    
    public String getDesc()
    {
      return AbstractDevice.strS("param." + paramName.toLowerCase(Locale.ENGLISH) + ".desc");
    }
  }

  
  /**
   * Describes one registrable device type; several descriptors may share a class and differ only
   * in name and parameters.
   */
  public static class DeviceDescr
  {
    String devGroup, devName;
    Class devClass;
    DeviceParam[] params = null;
    
    public DeviceDescr(String _devGroup, String _devName, Class _devClass)
    {
      devGroup = _devGroup;
      devName = _devName;
      devClass = _devClass;
      // Registration happens inside the constructor, so a later descriptor with the same name in
      // the same group replaces this one.
      CtrlFactory.register(this);
    }

    
    public DeviceDescr(String _devGroup, String _devName, Class _devClass, DeviceParam param)
    {
      devGroup = _devGroup;
      devName = _devName;
      devClass = _devClass;
      if (param != null)
        params = new DeviceParam[] {param};
      CtrlFactory.register(this);
    }

    /**
     * A null or empty array leaves params null, so getParams returns null, never an empty array,
     * when a type has no parameters.
     */
    public DeviceDescr(String _devGroup, String _devName, Class _devClass, DeviceParam[] _params)
    {
      devGroup = _devGroup;
      devName = _devName;
      devClass = _devClass;
      if (_params != null && _params.length > 0)
        params = _params;
      CtrlFactory.register(this);
    }

    public String getGroup()
    {
      return devGroup;
    }

    public String getName()
    {
      return devName;
    }

    public String getDisplayName()
    {
      return AbstractDevice.strS("dev." + devName.toLowerCase(Locale.ENGLISH) + ".name");
    }
    
    public String getDesc()
    {
      return AbstractDevice.strS("dev." + devName.toLowerCase(Locale.ENGLISH) + ".desc");
    }

    public DeviceParam[] getParams()
    {
      return params;
    }
    
    /**
     * Needs devClass to be an EibVirtualDeviceEx with a public no-argument constructor; any
     * failure is logged and rethrown as a NullPointerException. Missing keys are filled with their
     * defaults in the caller's own map; for "AndN" with a null map, onLoad receives {inputs=8}.
     * When the type has no parameters and the map is null, onLoad is not called.
     */
    public VDevice newVDevice(HashMap initParams)
    {
      EibVirtualDeviceEx dev = null;
      try
      {
        dev = (EibVirtualDeviceEx) devClass.newInstance();
      }
      catch (Exception e)
      {
        CtrlFactory.log.fatal("BUG! Unable to create VirtualDevice '" + devName + "' of class " + devClass.getName(), e);
        throw new NullPointerException("BUG! Unable to create VirtualDevice from specified type! " + e.getMessage());
      }
      if (params != null && params.length > 0)
      {
        if (initParams == null)
          initParams = new HashMap();
        for (int i = 0; i < params.length; i++)
          if (!initParams.containsKey(params[i].getName()))
            initParams.put(params[i].getName(), params[i].getDefaultValue());
      }
      if (initParams != null)
        dev.onLoad(initParams);
      return new VDevice(dev);
    }
    public VDevice newVDevice()
    {
      return newVDevice(null);
    }
  }

  
  /**
   * Group name to a LinkedList of DeviceDescr in registration order; every access goes through the
   * synchronized static methods, which share the class lock.
   */
  private static HashMap groups = new HashMap();

  static {
    // Shared bounds for variable parameters: 2 to 16 here and 1 to 16 below.
    VarDef int2_16 = new VarDef(2, new Integer(2), new Integer(16));
    new VarDef(2, new Integer(1), new Integer(8));

    VarDef int1_16 = new VarDef(2, new Integer(1), new Integer(16));
    
    // Analog
    new DeviceDescr("Analog", "Amp", Amp.class);
    new DeviceDescr("Analog", "Inv", Inverter.class);
    new DeviceDescr("Analog", "OpAmp", OpAmp.class);
    new DeviceDescr("Analog", "Pos", Positive.class);
    new DeviceDescr("Analog", "Neg", Negative.class);
    new DeviceDescr("Analog", "Range", Range.class);
    new DeviceDescr("Analog", "Mul", Multiply.class);
    new DeviceDescr("Analog", "Div", Divide.class);
    new DeviceDescr("Analog", "Add", Add.class);
    new DeviceDescr("Analog", "Sub", Sub.class);

    // Digital
    new DeviceDescr("Digital", "And", And.class, new DeviceParam("inputs", null, new Integer(2)));
    new DeviceDescr("Digital", "AndN", And.class, new DeviceParam("inputs", int2_16, new Integer(8)));
    new DeviceDescr("Digital", "Or", Or.class, new DeviceParam("inputs", null, new Integer(2)));
    new DeviceDescr("Digital", "OrN", Or.class, new DeviceParam("inputs", int2_16, new Integer(8)));
    new DeviceDescr("Digital", "NAnd", Nand.class, new DeviceParam("inputs", null, new Integer(2)));
    new DeviceDescr("Digital", "NAndN", Nand.class, new DeviceParam("inputs", int2_16, new Integer(8)));
    new DeviceDescr("Digital", "NOr", Nor.class, new DeviceParam("inputs", null, new Integer(2)));
    new DeviceDescr("Digital", "NOrN", Nor.class, new DeviceParam("inputs", int2_16, new Integer(8)));
    new DeviceDescr("Digital", "XOr", Xor.class, new DeviceParam("inputs", null, new Integer(2)));
    new DeviceDescr("Digital", "XOrN", Xor.class, new DeviceParam("inputs", int2_16, new Integer(8)));
    new DeviceDescr("Digital", "Not", Not.class);
    new DeviceDescr("Digital", "Counter", Counter.class);
    new DeviceDescr("Digital", "Comp", Comparator.class);
    new DeviceDescr("Digital", "Trigger", TriggerBlock.class);
    
     // Misc
    new DeviceDescr("Misc", "Sel2", Selector.class, new DeviceParam("inputs", null, new Integer(2)));
    new DeviceDescr("Misc", "SelN", Selector.class, new DeviceParam("inputs", int2_16, new Integer(8)));
    new DeviceDescr("Misc", "Event2", EventBlock.class, new DeviceParam("inputs", null, new Integer(2)));
    new DeviceDescr("Misc", "EventN", EventBlock.class, new DeviceParam("inputs", int2_16, new Integer(8)));
    new DeviceDescr("Misc", "Switch2", SwitchBlock.class, new DeviceParam("outputs", null, new Integer(2)));
    new DeviceDescr("Misc", "SwitchN", SwitchBlock.class, new DeviceParam("outputs", int2_16, new Integer(8)));
    new DeviceDescr("Misc", "Const1", ConstBlock.class, new DeviceParam("slots", null, new Integer(1)));
    new DeviceDescr("Misc", "Const2", ConstBlock.class, new DeviceParam("slots", null, new Integer(2)));
    new DeviceDescr("Misc", "ConstN", ConstBlock.class, new DeviceParam("slots", int2_16, new Integer(8)));
    new DeviceDescr("Misc", "Save1", SaveBlock.class, new DeviceParam("slots", null, new Integer(1)));
    new DeviceDescr("Misc", "Save2", SaveBlock.class, new DeviceParam("slots", null, new Integer(2)));
    new DeviceDescr("Misc", "SaveN", SaveBlock.class, new DeviceParam("slots", int2_16, new Integer(8)));
    new DeviceDescr("Misc", "Split2", SplitBlock.class, new DeviceParam("outputs", null, new Integer(2)));
    new DeviceDescr("Misc", "SplitN", SplitBlock.class, new DeviceParam("outputs", int2_16, new Integer(8)));
    new DeviceDescr("Misc", "Join2", JoinBlock.class, new DeviceParam("inputs", null, new Integer(2)));
    new DeviceDescr("Misc", "JoinN", JoinBlock.class, new DeviceParam("inputs", int2_16, new Integer(8)));
    new DeviceDescr("Misc", "PWM", PwmBlock.class);
    new DeviceDescr("Misc", "Timer", TimerBlock.class);
    new DeviceDescr("Misc", "Poller", Poller.class);
    new DeviceDescr("Misc", "Tristate", Tristate.class);
    new DeviceDescr("Misc", "Buffer", Buffer.class);
    new DeviceDescr("Misc", "Macro", Macro.class);
    new DeviceDescr("Misc", "Accum", Accumulator.class);
    new DeviceDescr("Misc", "Random", Random.class);
    new DeviceDescr("Misc", "Device", DeviceBlock.class);
    // CalcBlock has two variable parameters, each within 1..16 and defaulting to 4.
    new DeviceDescr("Misc", "CalcBlock", CalcBlock.class, new DeviceParam[]
                    {
                        new DeviceParam("inputs", int1_16, new Integer(4)),
                        new DeviceParam("outputs", int1_16, new Integer(4)),
                    });
    
    new DeviceDescr("Misc", "SIP", Sip.class);

    new DeviceDescr("Misc", "Clock", ClockBlock.class);
    new DeviceDescr("Misc", "Mail", MailBlock.class);

    new DeviceDescr("Misc", "CanvasCtrl", CanvasCtrl.class);
  }
  
  
  
  private CtrlFactory()
  {
    // No objects
  }
  
  

  /**
   * Group names come in HashMap order, not in registration order.
   */
  public synchronized static Iterator getDeviceGroupNames()
  {
    return groups.keySet().iterator();
  }

  /**
   * Unknown groups give null, not an empty iterator.
   */
  public synchronized static Iterator getDeviceDescriptions(String groupName)
  {
    LinkedList group = (LinkedList) groups.get(groupName);
    if (group != null)
      return group.iterator();
    return null;
  }

  public synchronized static DeviceDescr getDeviceDescription(String groupName, String deviceName)
  {
    // Group names are matched exactly as map keys, while device names are matched
    // case-insensitively; register keeps device names unique within a group, so at most one entry
    // can match.
    LinkedList group = (LinkedList) groups.get(groupName);
    if (group != null)
    {
      for (Iterator iter = group.iterator(); iter.hasNext(); )
      {
        DeviceDescr cur = (DeviceDescr) iter.next();
        if (cur.devName.equalsIgnoreCase(deviceName))
          return cur;
      }
    }
    return null;
  }

  /**
   * Creates a virtual device of the registered type, or returns null if the type is unknown.
   */
  public static VDevice newVDevice(String groupName, String deviceName)
  {
    // Each successful call builds a new device with default parameters only.
    DeviceDescr descr = getDeviceDescription(groupName, deviceName);
    if (descr != null)
      return descr.newVDevice();
    return null;
  }

  
  
  /**
   * A new group list is created on first use; a name already present, compared case-insensitively,
   * is replaced at the same position, so registering "and" in "Digital" would overwrite "And" in
   * place rather than append.
   */
  private synchronized static void register(DeviceDescr descr)
  {
    LinkedList group = (LinkedList) groups.get(descr.devGroup);
    if (group == null)
    {
      group = new LinkedList();
      groups.put(descr.devGroup, group);
    }
    
    for (ListIterator iter = group.listIterator(); iter.hasNext(); )
    {
      DeviceDescr cur = (DeviceDescr) iter.next();
      if (cur.devName.equalsIgnoreCase(descr.devName))
      {
        iter.set(descr);
        return;
      }
    }
    group.addLast(descr);
  }
  
}
