/*
 * Models one line inside an Area: it holds Devices that must have distinct addresses within the
 * line, and its own address forms the middle part of "area.line.device". Changing the address asks
 * every nested Device to unregister its address and then register it again around the update.
 * Control events are passed down to each Device, and each hint is forwarded only once.
 */
package com.welrator.eib;

import com.welrator.tp.comp.Logger;

import java.util.Comparator;
import java.util.Iterator;

public class Line
        extends EibObj
        implements CtrlIface {

  protected final static Logger log = Logger.getLogger(Line.class);

  protected String name;
  protected String descr;
  /**
   * Line address within its Area; getDisplayName and the error texts show it as the middle part,
   * "*.addr.*".
   */
  protected int addr;
  protected EibContainer devices = new EibContainer();

  public Line(int id, String name, String descr, int addr) {
    super(new ObjId(id));

    this.name = name;
    this.descr = descr;
    this.addr = addr;

    postInit();
  }

  public Line(String name, String descr, int addr) {
    super(ObjId.genId());

    this.name = name;
    this.descr = descr;
    this.addr = addr;

    postInit();
  }

  /**
   * Return Area in which this Line is located.
   */
  public Area getArea() {
    EibObj res = getParent();
    if (res != null && res instanceof Area) return (Area)res;
    else return null;
  }


  protected EibContainer[] getContainers() {
    return new EibContainer[]{
        devices
    };
  }

  public boolean addDevice(Device dev)
      throws EibDuplicateAddressException {
    // Device addresses must be unique within the line: if a device at address 5 exists, adding
    // another one at 5 throws.
    if (getDeviceByAddr(dev.getAddr()) != null) {
      throw new EibDuplicateAddressException("Device address *.*." + dev.getAddr() + " is duplicated!");
    }

    return devices.add(dev);
  }

  public Device getDevice(ObjId key) {
    return (Device)devices.get(key);
  }

  public Device getDeviceByAddr(int addr) {
    // Slow
    Iterator iter = devices.iterator();
    while(iter.hasNext()) {
      Device device = (Device)iter.next();
      if (device.getAddr() == addr) return device;
    }
    return null;
  }

  public Device removeDevice(Device dev) {
    return (Device)devices.remove(dev);
  }

  public Iterator getDevices() {
    return devices.iterator();
  }

  public Iterator getDevices(Comparator comp) {
    return devices.iterator(comp);
  }

  /**
   * Builds a nested dump, each nested level indented four more spaces than prefix, with the
   * devices listed between the header and the closing bracket.
   */
  public String toString(String prefix) {
    StringBuilder sb = new StringBuilder(prefix);
    sb.append("Line[ name='");
    sb.append(name);
    sb.append("' descr='");
    sb.append(descr);
    sb.append("' id=");
    sb.append(getId());
    sb.append(" addr=");
    sb.append(addr);
    sb.append("\n");
    sb.append(prefix);
    sb.append("  devices=\n");
    sb.append(devices.toString(prefix + "    "));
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

  public String getDescr() {
    return descr;
  }

  public void setDescr(String descr) {
    this.descr = descr;
    notify(2);
  }

  /**
   * Return line address within its Area.
   */
  public int getAddr() {
    return addr;
  }

  protected void unregisterAddress() {
    // Update all nested devices at once
    Iterator iter = devices.iterator();
    while (iter.hasNext()) {
      Device dev = (Device)iter.next();
      dev.unregisterAddress();
    }
  }

  protected void registerAddress() {
    // Update all nested devices at once
    Iterator iter = devices.iterator();
    while (iter.hasNext()) {
      Device dev = (Device)iter.next();
      dev.registerAddress();
    }
  }

  public void setAddr(int _addr)
      throws EibDuplicateAddressException {

    // Returning early on an unchanged address matters: otherwise the Area lookup below would find
    // this same line and report it as a duplicate.
    if (this.addr == _addr) return;// nothing has changed;

    // Check that new address is not used yet in Area
    Area area = getArea();
    // Without an Area there is nothing to check against, so any address is accepted.
    if (area != null && area.getLineByAddr(_addr) != null) {
      throw new EibDuplicateAddressException("Line address *." + _addr + ".* is duplicated!");
    }

    Project prj = getProject();
    // Devices unregister while addr still holds the old value and register again after it holds
    // the new one; with no Project both steps are skipped.
    if (prj != null) unregisterAddress();

    this.addr = _addr;

    if (prj != null) registerAddress();

    // Code 3 marks an address change, after codes 1 (name) and 2 (description).
    notify(3);
  }

  protected transient long prevEventHint = -1;

  public void onCtrl(long hint, int event, Object data) {
    synchronized (this) {
      // A hint not greater than the last one is dropped, so an event reaching the line more than
      // once is forwarded to devices only once.
      if (hint > prevEventHint) {
        prevEventHint = hint;
      } else {
        return;
      }
    }

    // propagate event to all nested devices
    Iterator iter = getDevices();
    while (iter != null && iter.hasNext()) {
      Device device = (Device)iter.next();
      device.onCtrl(hint, event, data);
    }
  }

  public boolean onIdle() {
    return false;
  }

  public String getDisplayName() {
    final Area area = getArea();
    if (area != null) {
      return Integer.toString(area.addr) + "." + Integer.toString(addr) + ".* " + name;
    } else {
      return "x." + Integer.toString(addr) + ".* " + name;
    }
  }
}
