/*
 * A device node in a tree of EIB objects. It owns a container of DeviceObject children, each with
 * a number unique within the device. It builds its full bus address from its parent Line and that
 * line's Area. Address changes check the parent line for a clash, move the project's address
 * registration from the old address to the new one, then call notify. Control events enter through
 * onCtrl, which drops stale hints and forwards the rest to every child object.
 */
package com.welrator.eib;

import com.welrator.eibbus.DeviceConnection;
import com.welrator.eibbus.EibAddr;
import com.welrator.tp.comp.Logger;

import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;

public class Device extends EibObj implements CtrlIface  {
  
  protected static final Logger log = Logger.getLogger(Device.class);
  
  protected String name;    //symbolic name
  protected String descr;   //description
  /**
   * Holds only the device part of the address; the area and line parts come from the parents in
   * getAddress.
   */
  protected int addr;       //X.X.addr
  
  protected EibContainer objects = new EibContainer();
  
  public Device(int id, String name, String descr, int addr) {
    super(new ObjId(id));
    this.name = name;
    this.descr = descr;
    this.addr = addr;
    postInit();
  }
  
  public Device(String name, String descr, int addr) {
    super(ObjId.genId());
    this.name = name;
    this.descr = descr;
    this.addr = addr;
    postInit();
  }

  /**
   * Exposes the single container that holds this device's objects.
   */
  protected EibContainer[] getContainers() {
    return new EibContainer[]{objects};
  }

  /**
   * The duplicate check scans every child by number before the add, so two objects on one device
   * never share a number through this method.
   */
  public boolean addObject(DeviceObject obj) throws EibDuplicateAddressException {
    
    if (getObjectByNumber(obj.getNumber()) != null) {
      throw new EibDuplicateAddressException("DeviceObject number " + obj.getNumber() + " is duplicated!");
    }
    return objects.add(obj);
  }

  /**
   * Linear scan that returns the first child with a matching number, or null when none matches or
   * the device has no objects.
   */
  public DeviceObject getObjectByNumber(int number) {
    for (Iterator iter = objects.iterator(); iter.hasNext();) {
      DeviceObject devObj = (DeviceObject) iter.next();
      if (devObj.getNumber() == number) return devObj;
    }
    return null;
  }

  public DeviceObject removeObject(DeviceObject obj) {
    return (DeviceObject) objects.remove(obj);
  }
  
  public Iterator objects() {
    return objects.iterator();
  }

  public Iterator objects(Comparator comp) {
    return objects.iterator(comp);
  }

  public String toString(String prefix) {
      StringBuilder sb = new StringBuilder(prefix);
      sb.append("Dev[ name='");
      sb.append(name);
      sb.append("' descr=");
      sb.append(descr);
      sb.append("' id=");
      sb.append(getId());
      sb.append(" addr=");
      
      // Prints the full dotted address when the device sits under a line and an area, otherwise
      // only the bare device part.
      EibAddr ea = getAddress();
      if (ea != null) {
        sb.append(ea);
      } else {
        sb.append(addr);
      }
      
      sb.append("\n");
      sb.append(prefix);
      sb.append("  objects=\n");
      sb.append(objects.toString(prefix + "    "));
      sb.append("\n");
      sb.append(prefix);
      sb.append("]");
      
      return sb.toString();
  }

  public Area getArea() {
    Line line = getLine();
    if (line != null) {
      return line.getArea();
    } else {
      return null;
    }
  }
  
  /**
   * Null when the device is detached or its parent is not a Line, so the callers getArea,
   * getAddress and getDisplayName all fall back on null.
   */
  public Line getLine() {
    EibObj res = getParent();
    if (res != null && res instanceof Line) return (Line) res;
    else return null;
  }

  /**
   * Example: an area with addr 1, a line with addr 2 and a device addr 5 give new EibAddr(false,
   * 1, 2, 5); without a line or area the result is null.
   */
  public EibAddr getAddress() {
    Line line = getLine();
    if (line != null) {
      Area area = line.getArea();
      if (area != null) {
        return new EibAddr(false, area.addr, line.addr, addr);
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
   * Does nothing while the device belongs to no project.
   */
  protected void unregisterAddress() {
    Project prj = getProject();
    if (prj == null) {
      return;
    }

    prj.unregisterAddress(getAddress());
  }

  protected void registerAddress() {
    Project prj = getProject();
    if (prj == null) {
      return;
    }

    prj.registerAddress(getAddress(), this);
  }

  /**
   * Order matters: unregisterAddress computes getAddress from the old addr, so it must run before
   * the field changes, and registerAddress must run after. Setting the same value returns without
   * notifying. A clash with another device on the same line throws before anything changes.
   */
  public void setAddr(int _addr) throws EibDuplicateAddressException {
    if (addr == _addr) {
      return;
    } else {
      Line line = getLine();
      if (line != null) {
        Device d = line.getDeviceByAddr(_addr);
        if (d != null) {
          throw new EibDuplicateAddressException("Device address *.*." + _addr + " is duplicated!");
        }
      }
      unregisterAddress();
      addr = _addr;
      registerAddress();
      notify(3);
    }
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
   * Highest hint accepted so far; transient, so it is not serialized and starts again at -1.
   */
  protected transient long prevEventHint = -1;  
  
  /**
   * Hints must increase: any hint equal to or lower than the last accepted one is ignored, so an
   * event reaching the device twice is forwarded once. The lock covers only the check-and-set;
   * forwarding to the objects runs outside it.
   */
  public void onCtrl(long hint, int event, Object data) {
    synchronized(this) {
      if (hint <= prevEventHint) return;
      prevEventHint = hint;
    }
    
    for (Iterator iter = objects(); iter != null && iter.hasNext(); ) {
      DeviceObject object = (DeviceObject) iter.next();
      object.onCtrl(hint, event, data);
    }
  }

  public boolean onIdle() {
    return false;
  }

  public String getDisplayName() {
    Area area = getArea();
    Line line = getLine();
    
    if (area != null && line != null) {
      return Integer.toString(area.addr) + "." + Integer.toString(line.addr) + "." + Integer.toString(addr) + " " + name;
    } else if (line != null) {
      return "x." + Integer.toString(line.addr) + "." + Integer.toString(addr) + " " + name;
    } else {
      return "x.x." + Integer.toString(addr) + " " + name;
    }
  }
  
  /**
   * Delegates to the owning project, so the device must be attached to one.
   */
  public DeviceConnection connect(boolean keepAlive) throws IOException {
    return getProject().connectToDevice(this, keepAlive);
  }
}
