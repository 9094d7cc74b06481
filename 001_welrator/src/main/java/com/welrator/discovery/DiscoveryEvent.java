/*
 * Carries one discovery notification: an integer event code plus the driver, host and service it
 * concerns, any of which may be null. The shorter constructors chain to the four-argument one and
 * pass null for what they omit. The setters let a forwarding handler fill in a reference later, as
 * DriverHelper does with the driver on host events. The codes are grouped by their second hex
 * digit: 0x0X for drivers, 0x1X for hosts and 0x2X for services.
 */
package com.welrator.discovery;

//////////////////////////////////////////////////////////////////////////
// DiscoveryEvent
//////////////////////////////////////////////////////////////////////////

/**
 * The <code>DiscoveryEvent</code> class represents a event for the
 * <code>com.welrator.discovery.DiscoveryEventHandler</code>.
 */

public class DiscoveryEvent
{

    /**
     * 
     * Constructs a driver event
     * 
     * @param event Event id
     * @param drv   Driver
     */
    public DiscoveryEvent(int event, Driver drv, Host h, Service s)
    {
        this.event  = event;
        this.driver = drv;
        this.host = h;
        this.service = s;
    }

    /**
     * 
     * Constructs a driver event
     * 
     * @param event Event id
     * @param drv   Driver
     */
    public DiscoveryEvent(int event, Driver drv, Host h)
    {
        this(event, drv, h, null);
    }

    /**
     * 
     * Constructs a driver event
     * 
     * @param event Event id
     * @param drv   Driver
     */
    public DiscoveryEvent(int event, Driver drv)
    {
        this(event, drv, null, null);
    }

    /**
     * 
     * Constructs a driver event
     * 
     * @param event Event id
     */
    public DiscoveryEvent(int event)
    {
        this(event, null, null, null);
    }

    /**
     * The same event object is passed to each handler in turn, so a value set here is seen by
     * every handler that runs after the one that set it.
     */
    public void setDriver(Driver d) {
      driver = d;
    }

    public void setHost(Host h) {
      host = h;
    }

    public void setService(Service s) {
      service = s;
    }

    public String getEventName() {
      // Maps a known code to a short label; any other code falls back to its hex form, so code
      // 0x30 gives "Unknown(0x30)".
      switch(event) {
        //Driver
        case DRIVER_ADD: return "DRV_ADD";
        case DRIVER_DEL: return "DRV_DEL";
        case DRIVER_START: return "DRV_START";
        case DRIVER_STOP: return "DRV_STOP";
        //Host
        case HOST_ADD: return "HOST_ADD";
        case HOST_DEL: return "HOST_DEL";
        case HOST_ALIVE: return "HOST_ALIVE";
        //Service
        case SERVICE_ADD: return "SERVICE_ADD";
        case SERVICE_DEL: return "SERVICE_DEL";
        default:
          return "Unknown(0x" + Integer.toHexString(event) + ")";
      }
    }

    public int getEvent() {
      return event;
    }

    public Driver getDriver() {
      return driver;
    }

    public Host getHost() {
      return host;
    }

    public Service getService() {
      return service;
    }

    public String toString()
    {
      // Only references that are not null are appended; for code 0x12 and a host whose id is h1,
      // the result is "DiscoveryEvent[ event=HOST_DEL(0x12) host=h1 ]".
      StringBuilder sb = new StringBuilder("DiscoveryEvent[ ");

      sb.append("event=");
      sb.append(getEventName());
      sb.append("(0x");
      sb.append(Integer.toHexString(event));
      sb.append(')');

      if (driver != null) {
        sb.append(" drv=");
        sb.append(driver.getType());
        }

      if (host != null) {
        sb.append(" host=");
        sb.append(host.getId());
      }

      if (service != null) {
        sb.append(" service=");
        sb.append(service.getName());
      }

      sb.append(" ]");

      return sb.toString();
    }


    protected int event = 0;
    protected Driver driver = null;
    protected Host host = null;
    protected Service service = null;

    //Driver events
    public static final int DRIVER_ADD     = 0x000001;
    public static final int DRIVER_DEL     = 0x000002;
    public static final int DRIVER_START   = 0x000003;
    public static final int DRIVER_STOP    = 0x000004;

    //Host events
    public static final int HOST_ADD       = 0x000011;
    public static final int HOST_DEL       = 0x000012;
    public static final int HOST_ALIVE     = 0x000013;

    //Service events
    public static final int SERVICE_ADD    = 0x000021;
    public static final int SERVICE_DEL    = 0x000022;

}
