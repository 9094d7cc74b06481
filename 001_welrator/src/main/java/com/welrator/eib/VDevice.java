/*
 * Keeps a virtual device in the project model as an EibObj, holding the live EibVirtualDeviceEx in
 * a transient field and its class, name and saved IO values in serializable ones. When the live
 * field is empty, getVDevice recreates the device from that class, reconnects its id and project,
 * replays the saved values and calls onInit. The EibVirtualDevice methods here forward through
 * getVDevice, so any of them can trigger that rebuild. Attaching to or detaching from a project
 * passes the project on to the live device, and renaming keeps names unique among the project's
 * devices.
 */
package com.welrator.eib;

import com.welrator.tp.comp.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public
  class VDevice
    extends
     EibObj
  implements
    EibVirtualDevice
{

  protected
  final static
  Logger log = Logger.getLogger(VDevice.class);


  /**
   * Transient, so it is null after deserialization until getVDevice rebuilds it.
   */
  private   transient
  EibVirtualDeviceEx
              dev;

  /**
   * getVDevice creates instances of this class through newInstance, so it needs an accessible
   * no-argument constructor.
   */
  protected        Class
              devClass;

  protected        String
              devName;

  /**
   * Maps IO ids to saved variable values and is filled by saveInitParams. onSave and onLoad
   * receive the same map and may hold other entries; only String keys are replayed as IO values.
   */
  protected        HashMap
              initParams;


  protected   Serializable
             userContext =
               null;


  public
  VDevice (
            final int                 id,
            final EibVirtualDeviceEx  vdev
  ) {
    // The device gets this object's id and no project; attach supplies the project later. Initial
    // IO values are captured by saveInitParams before postInit runs.
    super (new ObjId (id));

    devClass    = vdev.getClass();
    devName     = vdev.getDevName();

    dev         = vdev;
    dev.setId(getId());
    dev.setProject(null);

    saveInitParams ();
    postInit ();
  }


  public
  VDevice (
            final EibVirtualDeviceEx  vdev
  ) {
    // Same steps as the other constructor, but with a generated id.
    super (ObjId.genId());

    devClass    = vdev.getClass();
    devName     = vdev.getDevName();

    dev         = vdev;
    dev.setId(getId());
    dev.setProject(null);

    saveInitParams ();
    postInit ();
  }


  protected
  EibContainer[] getContainers() {
    // null means this object has no child containers.
    return null; // no childs
  }


  protected
  void attach (final EibObj pr) {
    super.attach (pr);

    // dev is null after deserialization; in that case getVDevice sets the project when it rebuilds
    // the device.
    if (dev != null)
      dev.setProject(getProject());
  }


  protected
  void detach () {
    if (dev != null)
      dev.setProject (null);
    super.detach();
  }


  public synchronized
  void saveInitParams () {
    // The map is created once and never cleared; each save overwrites entries by IO id.
    if (initParams==null)
      initParams = new HashMap();

    for (
          final Iterator iter = getIODefsIterator ();
          iter.hasNext ();
    ) {
      final EibVirtualDevice.IODef
        def = (EibVirtualDevice.IODef)iter.next();

      // Only variable IO with both a producer and a consumer is saved.
      if (
          def.isVariable () &&
          def.getProducer() != null &&
          def.getConsumer() != null
      )
        initParams.put (
          def.getId (),
          def.getVariable ()
        );
    }

    (
      (EibVirtualDeviceEx)getVDevice ()
    ).onSave (initParams);
  }


  public synchronized
  void restoreInitParams () {
    if (dev == null)
      return;

    // The name is pushed to the device before onLoad, and onLoad sees the stored map before any
    // single IO value is applied.
    dev.setDevName(devName);

    if (initParams != null) {

      (
        (EibVirtualDeviceEx) getVDevice ()
      ).onLoad (initParams);

      // restore master IO
      for (
            Iterator iter = initParams.entrySet().iterator();
            iter.hasNext();
      ) {
        // restore io values
        final Map.Entry
                entry = (Map.Entry) iter.next();

        // All master IO values are applied in this first pass and non-master ones in the second,
        // whatever the map's order. Keys that are not Strings, or that name no IO, are skipped.
        if (entry.getKey() instanceof String) {
          // restore io value
            final EibVirtualDevice.IODef
                      def = dev.getIODef (
                                           (String)entry.getKey ()
                            );

            if (
                 def != null &&
                 def.isMaster()
            ) {
              def.setVariable(entry.getValue());
            }
        }
      }

      // restore slave IO
      for (
            Iterator iter = initParams.entrySet().iterator();
            iter.hasNext();
      ) {
        // restore io values

        final Map.Entry
                entry =
          (Map.Entry) iter.next();

        if (entry.getKey() instanceof String) {
          // restore io value
            final EibVirtualDevice.IODef
                      def = dev.getIODef (
                                           (String)entry.getKey ()
                            );

            if (
                 def != null &&
                 !def.isMaster()
            ) {
              def.setVariable(entry.getValue());
            }
        }
      }
    }
  }


  public synchronized
  void deleteInvalidLinks () {
    Project   prj =
                getProject ();

    // Without a project there are no links to check.
    if (prj == null)
      return;

    // Checks first the links returned for this id in the first argument, then those for it in the
    // second. Invalid links are removed through the iterator that getVLinks returned.
    for (
          Iterator iter = prj.getVLinks (getId (), null);
          iter.hasNext ();
    ) {
      final VLink link = (VLink) iter.next();

      if (!link.isValidLink())
        iter.remove();
    }

    for (
          Iterator iter = prj.getVLinks (null, getId());
          iter.hasNext ();
    ) {
      final VLink link = (VLink) iter.next();

      if (! link.isValidLink())
        iter.remove();
    }
  }


  public synchronized
  EibVirtualDevice getVDevice () {
    if (dev == null) {

      try {
        // Class.newInstance needs an accessible no-argument constructor, and any failure is
        // rethrown as a NullPointerException carrying the cause's message.
        dev =
          (EibVirtualDeviceEx) devClass.newInstance ();
      }
      catch (final Exception ex) {
        throw new NullPointerException (
                               "BUG! Unable to create " +
                               "VirtualDevice from specifi" +
                               "ed type! " +
                               ex.getMessage ()
        );
      }

      // Id and project are set before restoreInitParams and onInit, so the device already has them
      // when onLoad and onInit run.
      dev.setId (
        this.getId ()
      );
      dev.setProject (this.getProject ());
      restoreInitParams ();
      dev.onInit ();
    }

    return dev;
  }


  public
  Serializable getUserContext () {
    return userContext;
  }


  public
  void setUserContext (
                        final Serializable
                              newUserContext
  ) {
    userContext = newUserContext;
  }


  // -- toString

  public
  String toString (
                    final String  prefix
  ) {
    final StringBuilder
            sb = new StringBuilder (prefix);

    sb.append ("VDevice[ ");
    sb.append ("name='");
    sb.append (this.getDevName());
    sb.append ("' ");
    sb.append ("type='");
    sb.append (this.getDevTypeName());
    sb.append ("' ");
    sb.append ("id=");
    sb.append (this.getId());
    sb.append (" ]");

    return sb.toString();
  }


  // -- EibVirtualDevice


  public
  String getDevTypeName () {
    return getVDevice ().getDevTypeName ();
  }


  public
  String getDevTypeShortName () {
    return getVDevice ().getDevTypeShortName ();
  }


  public
  String getDevName () {
    return getVDevice ().getDevName ();
  }

  public
  void setDevName (
           String  newName
  ) {
    // Keeps the requested name so every suffix is built from it and suffixes never stack.
    String orgNewName = newName;

    // -- ensure unique device name

    final Project prj = getProject();
    if (prj!=null) {
      // Each pass scans every other device; on a clash the counter grows and the scan restarts
      // with the new candidate. For example, if Lamp and Lamp[1] exist, the result is Lamp[2].
      // newName must not be null here, because equals is called on it.
      for (
            int ref = 0;
            true;
      ) {
        boolean   duplicate = false;

        for (
              final Iterator iter = prj.getVDevices();
              iter.hasNext();
        ) {
          final VDevice vdev = (VDevice)iter.next();

          if (vdev == this)
            continue;

          if (newName.equals(vdev.getDevName())) {
            // found duplicate
            duplicate = true;
            ref++;
            newName = orgNewName + "[" + String.valueOf(ref) + "]";
            break;
          }
        }

        if (!duplicate)
          break;

        // iterate again with newName
      }
    }

    // Also stored in the serializable field, so restoreInitParams can reapply it to a rebuilt
    // device.
    devName = newName;
    getVDevice ().setDevName(newName);

    notify(1);
  }

  public
  int getIOGroupsCount () {
    return getVDevice ().getIOGroupsCount ();
  }


  public
  Iterator getIOGroupsIterator () {
    return getVDevice ().getIOGroupsIterator ();
  }


  public
  EibVirtualDevice.IOGroup getIOGroup (final int index) {
    return getVDevice ().getIOGroup (index);
  }


  public
  Iterator getIODefsIterator () {
    return getVDevice ().getIODefsIterator ();
  }


  public
  int getIODefsCount () {
    return getVDevice ().getIODefsCount ();
  }


  public
  EibVirtualDevice.IODef getIODef (final String name) {
    return getVDevice ().getIODef (name);
  }


  public
  EibVirtualDevice.IODef getIODef (final int index) {
    return getVDevice ().getIODef (index);
  }


  public
  EibVirtualProducer getProducer (final String name) {
    return getVDevice ().getProducer (name);
  }


  public
  EibVirtualConsumer getConsumer (final String name) {
    return getVDevice ().getConsumer (name);
  }


  public
  EibVirtualProducer getProducer (final int index) {
    return getVDevice ().getProducer (index);
  }


  public
  EibVirtualConsumer getConsumer (final int index) {
    return getVDevice ().getConsumer (index);
  }


  public
  void onCtrl (final long hint, final int event, final Object data) {
    getVDevice ().onCtrl (hint, event, data);
  }

  /**
   * Always false here; subclasses can override it.
   */
  public
  boolean onIdle () {
    // Devices are currently not idleable
    // => override this
    return false;
  }


  @Override
  public String getDisplayName() {
    // For example, short type name Dim and device name Hall give Dim[Hall].
    return     getDevTypeShortName ()
            + "["
            + getDevName ()
            + "]";
  }

}
