package com.welrator.discovery;

import java.net.InetAddress;

//////////////////////////////////////////////////////////////////////////
// Host
//////////////////////////////////////////////////////////////////////////

/**
 * The <code>Host</code> interface Hosts and other capable devices
 * within a discovery driver domain.
 */

public interface Host
{
    /**
     * The globally unique identifier of the device
     *
     * @return GUID
     */
    String getId();

    /**
     * Hosts created by the broadcast driver take the driver's type string as their own type.
     */
    String getType();

    /**
     * The user-friendly device name or IP Address
     *
     * @return Name
     */
    String getName();

    String getDescription();

    InetAddress getInetAddress();

    /**
     * Returns an array built on each call; changing the array does not change the host.
     */
    Service[] getServices();

    void attachEventHandler(DiscoveryEventHandler h);

    void detachEventHandler(DiscoveryEventHandler h);

    void detachAllEventHandlers();

}
