/*
 * Base for one port of a device: it holds the module number and port address, and subclasses
 * implement refresh to query that port over a GC100Cmd connection and set the description from the
 * answer.
 */
package com.welrator.globalcache;

import com.welrator.discovery.Host;
import com.welrator.discovery.spi.ServiceHelper;

public abstract class GCService extends ServiceHelper {

    protected int module;
    protected String address;

    public GCService(Host host, int module, String address, String type, String name) {
        super(host, type, name);
        this.module = module;
        this.address = address;
    }

    public int getModule() {
        return module;
    }

    public String getAddress() {
        return address;
    }

    protected abstract void refresh(GC100Cmd connection);

}
