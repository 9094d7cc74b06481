/*
 * Models an area of the bus topology that owns a set of lines and keeps their addresses unique
 * within it. Lines are added, looked up and removed through one container, which getContainers
 * also exposes. When the area address changes while it belongs to a project, each line's address
 * registration is dropped before the change and redone after it. Control events are passed to
 * every line, and an event whose hint is not newer than the last one seen is skipped.
 */
package com.welrator.eib;

import com.welrator.tp.comp.Logger;

import java.util.Comparator;
import java.util.Iterator;

public class Area extends EibObj implements CtrlIface {

  protected static final Logger log = Logger.getLogger(Area.class);
  protected String name;
  protected String descr;
  protected int addr;
  protected EibContainer lines;

  public Area(int id, String name, String descr, int addr) {
    super(new ObjId(id));
    this.lines = new EibContainer();
    this.name = name;
    this.descr = descr;
    this.addr = addr;
    // Runs after every field is assigned, so it sees the address, texts and empty line container
    // already set.
    postInit();
  }

  public Area(String name, String descr, int addr) {
    // Unlike the constructor above, this one does not take an id from the caller; it gets one from
    // ObjId.genId().
    super(ObjId.genId());
    this.lines = new EibContainer();
    this.name = name;
    this.descr = descr;
    this.addr = addr;
    postInit();
  }

  @Override
  protected EibContainer[] getContainers() {
    return new EibContainer[]{lines};
  }

  public boolean addLine(Line obj) throws EibDuplicateAddressException {

    if (getLineByAddr(obj.getAddr()) != null) {
      throw new EibDuplicateAddressException("Line address *."
              + obj.getAddr() + ".* is duplicated!");
    }

    return lines.add(obj);
  }

  /**
   * Linear scan that returns the first line with a matching address, or null when none matches.
   */
  public Line getLineByAddr(int address) {
    Iterator iter = lines.iterator();
    while (iter.hasNext()) {
      Line line = (Line) iter.next();
      if (line.getAddr() == address) {
        return line;
      }

    }

    return null;
  }

  public Line removeLine(Line obj) {
    return (Line) lines.remove(obj);
  }

  public Iterator lines() {
    return lines.iterator();
  }

  public Iterator lines(Comparator comp) {
    return lines.iterator(comp);
  }

  public String toString(String prefix) {

    StringBuilder sb = new StringBuilder(prefix);
    sb.append("Area[ name='");
    sb.append(name);
    sb.append("' descr='");
    sb.append(descr);
    sb.append("' id=");
    sb.append(getId());
    sb.append(" addr=");
    sb.append(addr);
    sb.append("\n");

    sb.append(prefix);
    sb.append("  lines=\n");
    sb.append(lines.toString(prefix + "    "));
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
    // Each setter notifies with its own code: 1 for name, 2 for description, 3 for address.
    notify(1);
  }

  public String getDescr() {
    return descr;
  }

  public void setDescr(String descr) {
    this.descr = descr;
    notify(2);
  }

  public int getAddr() {
    return addr;
  }

  public void setAddr(int _addr) throws EibDuplicateAddressException {
    // Setting the same address returns at once, with no duplicate check and no notification.
    if (addr == _addr) {
      return;
    }

    Project prj = getProject();
    if (prj != null && prj.getAreaByAddr(_addr) != null) {
      throw new EibDuplicateAddressException("Area address " + _addr + ".*.* is duplicated!");
    }

    // Registrations are removed under the old address and then added under the new one, so each
    // line is registered only under the area's current address; without a project both loops are
    // skipped.
    if (prj != null) {
      Iterator iter = lines.iterator();
      while (iter.hasNext()) {
        Line line = (Line) iter.next();
        line.unregisterAddress();
      }
    }
    addr = _addr;
    if (prj != null) {
      Iterator iter = lines.iterator();
      while (iter.hasNext()) {
        Line line = (Line) iter.next();
        line.registerAddress();
      }
    }
    notify(3);
  }
  /**
   * Starts at -1, so the first event with any hint of 0 or more is accepted.
   */
  private transient long prevEventHint = -1;

  public void onCtrl(long hint, int event, Object data) {
    synchronized (this) {
      // Hints must strictly increase: after hint 5, a second 5 or a 4 is dropped. Only this check
      // is locked; lines are called outside the lock.
      if (hint <= prevEventHint) {
        return;
      }

      prevEventHint = hint;
    }

    Iterator iter = lines();
    while (iter != null && iter.hasNext()) {
      Line line = (Line) iter.next();
      line.onCtrl(hint, event, data);
    }
  }

  public boolean onIdle() {
    return false;
  }

  public String getDisplayName() {
    // Address 2 with name "Floor" gives "2.*.* Floor".
    return Integer.toString(addr) + ".*.* " + name;
  }
}
