/*
 * Basic host record whose list of services drives SERVICE_ADD and SERVICE_DEL events. Each change
 * to the list is made under the list's own lock. The event then goes out through the host's own
 * dispatcher, with the host set and the driver left null. Once the host has been added by
 * DriverHelper.addHost, that driver is among the handlers and sets itself as the event's driver
 * before relaying it. Type, id and name are fixed at construction, while the description and
 * address can be changed later.
 */
package com.welrator.discovery.spi;

import java.net.InetAddress;

//////////////////////////////////////////////////////////////////////////
// HostHelper
// //////////////////////////////////////////////////////////////////////////

/**
 * The <code>HostHelper</code> class is a helper class for implementing a
 * host.
 */

public class HostHelper implements com.welrator.discovery.Host
{
    // //////////////////////////////////////////////////////////////////////////
    // Constructors
    // //////////////////////////////////////////////////////////////////////////
    public HostHelper(String type, String id, String name)
    {
        this.type = type;
        this.id = id;
        this.name = name;
    }

    // //////////////////////////////////////////////////////////////////////////
    // com.welrator.discovery.Host Support
    // //////////////////////////////////////////////////////////////////////////
    public String getId()
    {
        return this.id;
    }

    public String getType()
    {
        return this.type;
    }

    public String getName()
    {
        return this.name;
    }

    public String getDescription()
    {
        return this.descr;
    }

    public InetAddress getInetAddress()
    {
        return this.address;
    }

    public void setDescription(String descr)
    {
        this.descr = descr;
    }

    /**
     * TpDiscoveryDriver calls this and setDescription on every repeated reply from a known device.
     */
    public void setInetAddress(InetAddress address)
    {
        this.address = address;
    }

    public com.welrator.discovery.Service[] getServices()
    {
        // Copies the list under the services lock that addService and delService use.
        synchronized (services)
        {
            return services
                    .toArray(new com.welrator.discovery.Service[services.size()]);
        }
    }

    public void addService(com.welrator.discovery.Service service)
    {
        if (service == null)
            return;

        synchronized (services)
        {
            // A service already in the list, judged by equals, is not added again and sends no
            // event, so each SERVICE_ADD matches one real insertion.
            if (services.contains(service))
                return;

            services.add(service);
        }

        // Sent outside the lock, so handlers run without holding it and can call back into this
        // host, for example to call getServices.
        dispatcher.sendEvent(new com.welrator.discovery.DiscoveryEvent(
                com.welrator.discovery.DiscoveryEvent.SERVICE_ADD, null,
                this, service));
    }

    public void delService(com.welrator.discovery.Service service)
    {
        if (service == null)
            return;

        synchronized (services)
        {
            // Removing a service that is not in the list returns quietly, with no SERVICE_DEL.
            if (!services.remove(service))
                return;
        }

        // The driver slot is null here; it is set only if a DriverHelper is among this host's
        // handlers.
        dispatcher.sendEvent(new com.welrator.discovery.DiscoveryEvent(
                com.welrator.discovery.DiscoveryEvent.SERVICE_DEL, null,
                this, service));
    }

    public void attachEventHandler(
            com.welrator.discovery.DiscoveryEventHandler h)
    {
        dispatcher.attachEventHandler(h);
    }

    public void detachEventHandler(
            com.welrator.discovery.DiscoveryEventHandler h)
    {
        dispatcher.detachEventHandler(h);
    }

    public void detachAllEventHandlers()
    {
        dispatcher.detachAllEventHandlers();
    }

    // //////////////////////////////////////////////////////////////////////////
    // Object impl
    // //////////////////////////////////////////////////////////////////////////
    public String toString()
    {
        // Prints only the number of services, not the services themselves.
        return "Host[ addr=" + address + " type=" + type + " id=" + id
                + " name='" + name + "' descr='" + descr + "' services="
                + services.size() + " ]";
    }

    // //////////////////////////////////////////////////////////////////////////
    // Fields
    // //////////////////////////////////////////////////////////////////////////

    /** Host type */
    protected String type = null;

    /** Host identifier */
    protected String id = null;

    /** Name */
    protected String name = null;

    /** Description */
    protected String descr = null;

    /** Address */
    protected InetAddress address = null;

    /** Service list */
    protected java.util.LinkedList<com.welrator.discovery.Service> services = new java.util.LinkedList<com.welrator.discovery.Service>();

    /** Event dispatcher */
    protected com.welrator.discovery.spi.EventDispatcher dispatcher = new EventDispatcher();

}
