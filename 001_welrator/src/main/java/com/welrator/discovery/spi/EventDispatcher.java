/*
 * Keeps an ordered list of distinct handlers and calls each one, in the order they were attached,
 * on the thread that sends the event.
 */
package com.welrator.discovery.spi;

import com.welrator.discovery.DiscoveryEvent;
import com.welrator.discovery.DiscoveryEventHandler;

// **************************************************************************
// * EventDispatcher
// **************************************************************************

/**
 * The <code>EventDispatcher</code> class is a event dispatcher.
 */

public class EventDispatcher
{
    public synchronized void attachEventHandler(DiscoveryEventHandler h)
    {
        if (h==null) return;

        // Duplicates are judged by equals, so a handler attached twice still receives each event
        // only once.
        if (handlers.contains(h)) return;

        handlers.add(h);
    }

    public synchronized void detachEventHandler(DiscoveryEventHandler h)
    {
        if (h==null) return;

        handlers.remove(h);
    }

    public synchronized void detachAllEventHandlers()
    {
        handlers.clear();
    }

    public void sendEvent(DiscoveryEvent ev)
    {
        if (ev==null) return;

        DiscoveryEventHandler[] hh;

        synchronized(this)
        {
            // The list is copied under the lock and handlers are called after it is released, so a
            // handler may attach or detach during delivery; a handler removed during delivery
            // still gets the current event.
            hh = handlers.toArray(new DiscoveryEventHandler[handlers.size()]);
        }

        for(int i=0; i<hh.length; i++)
        {
            hh[i].onDiscoveryEvent(ev);
        }

    }


    private java.util.LinkedList<DiscoveryEventHandler> handlers = new java.util.LinkedList<DiscoveryEventHandler>();

}
