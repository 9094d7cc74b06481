/*
 * A link from a device object (the source) to a subgroup (the destination), stored as the ids of
 * both ends, with send and ack flags. DeviceObject polls a subgroup and forwards data to it only
 * through links whose send flag is set. Both setters call notify after changing a flag.
 */
package com.welrator.eib;

import com.welrator.tp.comp.Logger;

public class DeviceObject2SubGroup extends EibObjLink {
  
  protected static final Logger log = Logger.getLogger(DeviceObject2SubGroup.class);
  
  protected boolean send;   //true - Device object will sent to SubGroup
  protected boolean ack;

  /**
   * Reads the ids of both ends at once, so neither dobj nor sg may be null.
   */
  public DeviceObject2SubGroup(int id, DeviceObject dobj, SubGroup sg, boolean send, boolean ack) {
    super(id, dobj.getId(), sg.getId());
    this.send = send;
    this.ack = ack;
    postInit();
  }

  public DeviceObject2SubGroup(DeviceObject dobj, SubGroup sg, boolean send, boolean ack) {
    super(dobj.getId(), sg.getId());
    this.send = send;
    this.ack = ack;
    postInit();
  }

  public DeviceObject getDeviceObject() {
    return (DeviceObject) getSrc();
  }

  /**
   * Resolves the destination through getDst and casts it, so the destination must be a SubGroup.
   */
  public SubGroup getSubGroup() {
    return (SubGroup) getDst();
  }

  public String toString(String prefix) {
    StringBuilder sb = new StringBuilder(prefix);
    sb.append("--> send=");
    sb.append(send);
    sb.append(" ack=");
    sb.append(ack);
    sb.append(" ");
    sb.append(getSubGroup());
    return sb.toString();
  }
  
  public boolean getSend() {
    return send;
  }

  public void setSend(boolean send) {
    this.send = send;
    notify(0);
  }

  public boolean getAck() {
    return ack;
  }

  public void setAck(boolean ack) {
    this.ack = ack;
    notify(0);
  }
}
