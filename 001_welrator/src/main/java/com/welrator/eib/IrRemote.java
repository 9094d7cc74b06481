/*
 * Manages one IR remote: a container of IrCommand children plus a hidden Namespace in the Project
 * that holds one BOOL Variable per command. Attaching to a parent with a Project creates that
 * Namespace under a free name derived from the remote's name. It then asks every command to create
 * and bind its Variable. Renaming the remote renames the Namespace. Removing the remote or a
 * command removes the matching Variables, then the Namespace. The IR service is kept only as an
 * ObjId and looked up through the Project on each call, so it must be attached to resolve.
 */
package com.welrator.eib;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Represents IR remote control.
 * <p/>
 * Also IrRemote has one hidden namespace inside to contain the variables
 * of its commands.
 */
public class IrRemote
        extends EibObj
        implements CtrlIface, RtLogSrc {

  protected String name;

  protected String descr;

  /**
   * Every IrRemote has its own hidden namespace to store its internal variables.
   */
  protected ObjId namespaceId = null;

  /**
   * Service through which this IrRemote controlled.
   */
  protected ObjId serviceId = null;

  /**
   * All commands of this IrRemote.
   */
  protected EibContainer commands = new EibContainer();


  // Runtime logging switches
  protected int rtLogLevel = 0;
  protected int rtLogDetails = 0;

  /**
   * Create a new IrRemote with the given id.
   */
  public IrRemote(int id, String name, String descr) {
    super(new ObjId(id));

    this.name = name;
    this.descr = descr;

    postInit();
  }

  /**
   * Create a new IrRemote with generated id.
   */
  public IrRemote(String name, String descr) {
    super(ObjId.genId());

    this.name = name;
    this.descr = descr;

    postInit();
  }

  protected EibContainer[] getContainers() {
    return new EibContainer[]{
        commands
    };
  }

  /**
   * Attach to parent and make sure the hidden Namespace and command variables exist.
   */
  protected void attach(EibObj parent) {
    // Run the base attach first so getProject() can reach the Project through the new parent; with
    // no Project, nothing more is created.
    super.attach(parent);

    Project prj = getProject();
    if (prj == null) {
      return;
    }

    // If the stored Namespace still exists the method returns here, so commands are not asked to
    // check their Variables on this path.
    if (namespaceId != null) {
      Namespace ns = prj.getNamespace(namespaceId);
      if (ns != null) {
        return;
      } else {
        log.fatal("BUG! Corrensponding Namespace is deleted!!! Try to create new one!");
        namespaceId = null;
      }
    }

    // We need to create IR-Namespace
    // make namespace has not empty and not space-containing name. Free name as well.
    String nsName = getName().trim().replace(' ', '_');
    String nsFreeName = nsName;
    int suffix = 1;
    while (prj.getNamespace(nsFreeName) != null) nsFreeName = nsName + Integer.toString(suffix++);

    Namespace ns = new Namespace(nsFreeName, "IrRemote-Namespace for " + getName(), true);

    try {
      prj.addNamespace(ns);
    } catch (EibDuplicateNameException ex) {
      log.fatal("Unable to create hidden namespace! " + ns, ex);
      return;
    }

    // Must be set before the loop below, because each command reaches the Namespace through
    // getNamespace(), which needs namespaceId.
    namespaceId = ns.getId();

    // Recreate all command each of which creates its own variable and bind to it
    Iterator<IrCommand> iter = commands.iterator();
    while(iter.hasNext()) {
      iter.next().checkAndCreateVariable();
    }
  }

  protected void detach() {
    super.detach();
  }

  protected void onRemove() {
    // Commands drop their Variables first, while the Namespace can still be resolved; the
    // Namespace itself is removed afterwards.
    Iterator<IrCommand> iter = commands.iterator();
    while(iter.hasNext()) {
      iter.next().onRemove();
    }

    if (namespaceId != null) {
      Project prj = getProject();
      Namespace ns = getNamespace();
      if (prj != null && ns != null) {
        prj.removeNamespace(ns);
      }
      namespaceId = null;
    }
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;

    // Rename hidden namespace of this remote
    Project prj = getProject();
    Namespace ns = getNamespace();
    if (ns != null && prj != null) {
      String nsName = name.trim().replace(' ', '_');
      String nsFreeName = nsName;
      Namespace foundNs = null;
      int suffix = 1;
      // The search stops on a free name or on this remote's own Namespace, so renaming to the
      // current name finds ns itself and leaves it unchanged.
      while (true) {
        foundNs = prj.getNamespace(nsFreeName);

        if (foundNs == null ||
            foundNs == ns) {
          break;
        } else {
          nsFreeName = nsName + Integer.toString(suffix++);
        }
      }

      if (foundNs == null) {
        ns.setName(nsFreeName);
      }
    }

    // Code 1 marks a name change and code 2 (in setDescr) a description change, the same codes
    // IrCommand and Line use.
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
   * Return display name of this remote.
   */
  public String getDisplayName() {
    return "IrRemote[ '" + getName() + "' ]";
  }

  public Namespace getNamespace() {
    Project prj = getProject();
    if (prj == null || namespaceId == null) return null;
    else return prj.getNamespace(namespaceId);
  }

  private transient long prevEventHint = -1;

  /**
   * Only records the highest hint seen; an event whose hint is not greater than the last one is
   * ignored, and nothing is forwarded to commands.
   */
  public void onCtrl(long hint, int event, Object data) {
    synchronized (this) {
      if (hint > prevEventHint) {
        prevEventHint = hint;
      } else {
        return;
      }
    }
  }

  public boolean onIdle() {
    return false;
  }

  public boolean addCommand(IrCommand obj)
      throws EibDuplicateNameException {
    // Command names are unique per remote, checked by the linear scan in getCommand(String); the
    // check is exact and case-sensitive.
    if (getCommand(obj.getName()) != null) {
      throw new EibDuplicateNameException("IrCommand '" + obj.getName() + "' is duplicated in " + getDisplayName() + "!");
    }

    return commands.add(obj);
  }

  public IrCommand getCommand(String cmdName) {
    Iterator iter = commands.iterator();
    while(iter.hasNext()) {
      IrCommand cmd = (IrCommand)iter.next();
      if (cmdName.equals(cmd.getName())) {
        return cmd;
      }
    }
    return null;
  }

  public IrCommand getCommand(ObjId cmdId) {
    return (IrCommand)commands.get(cmdId);
  }

  public IrCommand removeCommand(IrCommand obj) {
    // The container's own entry is used from here on; if the lookup yields null, nothing is
    // removed and null is returned.
    obj = (IrCommand)commands.get(obj);
    if (obj == null) return null;

    // onRemove deletes the command's Variable from the hidden Namespace before the command leaves
    // the container.
    obj.onRemove();
    commands.remove(obj);
    return obj;
  }

  public void removeAll() {
    Iterator iter = commands.iterator();
    while(iter.hasNext()) {
      IrCommand cmd = (IrCommand)iter.next();
      cmd.onRemove();
      // Removal goes through the iterator so the container can be emptied while it is being
      // walked.
      iter.remove();
    }
  }

  public Iterator commands() {
    return commands.iterator();
  }

  public Iterator commands(Comparator comp) {
    return commands.iterator(comp);
  }

  public boolean isServiceCompatible(ExtService service) {
    // Only a service whose type is "IR", in any letter case such as "ir", is accepted.
    return service != null && "IR".equalsIgnoreCase(service.getType());
  }

  public ExtService getService() {
    if (serviceId == null) return null;

    Project prj = getProject();
    if (prj != null) {
      return (ExtService)prj.get(serviceId);
    } else {
      return null;
    }
  }

  public void setService(ExtService service) {
    if (service == null) {
      this.serviceId = null;
      return;
    }

    // An incompatible service is ignored without error, leaving any earlier serviceId in place;
    // passing null clears it.
    if (!isServiceCompatible(service)) return;

    this.serviceId = service.getId();
  }

  //...........................................................................
  //... RtLogSrc implementation
  //...........................................................................

  public String getRtLogSrcName() {
    return getDisplayName();
  }

  public int getRtLogLevel() {
    return rtLogLevel;
  }

  public void setRtLogLevel(int level) {
    rtLogLevel = level;
  }

  public int getRtLogDetails() {
    return rtLogDetails;
  }

  public void setRtLogDetails(int level) {
    rtLogDetails = level;
  }

  /**
   * The remote has no formatter of its own; its level and details are what IrCommand's notifier
   * reads to decide whether to log start, done, cancel and error events.
   */
  public String getRtLogFormatter() {
    return null;
  }

  public void setRtLogFormatter(String formatter) {

  }
}
