/*
 * Holds a service's host, type, name and optional description. Building one does not list it on
 * its host; HostHelper.addService does that and sends the SERVICE_ADD event.
 */
package com.welrator.discovery.spi;

//////////////////////////////////////////////////////////////////////////
// ServiceHelper
//////////////////////////////////////////////////////////////////////////

/**
 * The <code>ServiceHelper</code> class is a helper class for implementing a
 * service.
 */

public class ServiceHelper implements com.welrator.discovery.Service
{
    //////////////////////////////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////////////////////////////
    public ServiceHelper(com.welrator.discovery.Host host, String type, String name)
    {
        // The host reference is kept as given, and nothing here checks that the host lists this
        // service.
        this.host = host;
        this.type = type;
        this.name = name;
    }

    //////////////////////////////////////////////////////////////////////////
    // Service Support
    //////////////////////////////////////////////////////////////////////////
    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return descr;
    }

    public com.welrator.discovery.Host getHost()
    {
        return host;
    }

    /**
     * Protected, so only subclasses and classes in this package can change the description after
     * construction.
     */
    protected void setDescription(String txt)
    {
        descr = txt;
    }

    //////////////////////////////////////////////////////////////////////////
    // Object impl
    //////////////////////////////////////////////////////////////////////////
    public String toString()
    {
        // A description that was never set prints as null between the quotes.
        return "Service[ type="+type+" name='"+name+"' descr='"+descr+"' ]";
    }

    //////////////////////////////////////////////////////////////////////////
    // Fields
    //////////////////////////////////////////////////////////////////////////

    /** Host */
    protected com.welrator.discovery.Host host;

    /** Service type */
    protected String type;

    /** Name */
    protected String name;

    /** Description */
    protected String descr = null;

}
