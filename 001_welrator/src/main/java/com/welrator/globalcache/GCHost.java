/*
 * Models one discovered device. The constructor takes the beacon Properties and sender address,
 * and update() derives description, address and model from them. refresh() queries the device's
 * ports on a background thread and registers one GCService per port. The driver calls update(...,
 * true) for repeated beacons so listeners get an event.
 */
package com.welrator.globalcache;

import com.welrator.discovery.DiscoveryEvent;
import com.welrator.discovery.spi.HostHelper;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

public class GCHost extends HostHelper {

    public static final int MODEL_GC100 = 10000;
    public static final int MODEL_GC100_06 = 10006;
    public static final int MODEL_GC100_12 = 10012;
    public static final int MODEL_GC100_18 = 10018;

    protected int model = MODEL_GC100;

    public GCHost(java.util.Properties prop, InetAddress address) {
        super(prop.getProperty("Model"), prop.getProperty("UUID"),
              prop.getProperty("Config-Name"));
        update(prop, address, false);
    }

    /**
     * The description is Model + " Rev." + Revision + " on " + Config-URL; a missing property
     * shows as the text null, e.g. Model=GC-100-06 with no Revision gives "GC-100-06 Rev.null on
     * ...".
     */
    protected void update(java.util.Properties prop, InetAddress address,
                          boolean event) {
        setDescription(prop.getProperty("Model")
                        + " Rev." + prop.getProperty("Revision")
                        + " on " + prop.getProperty("Config-URL"));
        setInetAddress(address);
        String m = prop.getProperty("Model");
        // Calling equalsIgnoreCase on the literal keeps a missing Model (null) from throwing; null
        // and any unrecognized name fall back to MODEL_GC100, and case is ignored, so gc-100-12
        // maps to MODEL_GC100_12.
        if ("GC-100-18".equalsIgnoreCase(m)) {
            model = MODEL_GC100_18;
        } else if ("GC-100-12".equalsIgnoreCase(m)) {
            model = MODEL_GC100_12;
        } else if ("GC-100-06".equalsIgnoreCase(m)) {
            model = MODEL_GC100_06;
        } else {
            model = MODEL_GC100;
        }
        if (event) {
            dispatcher.sendEvent(new DiscoveryEvent(19,
                                                    null, this));
        }
    }

    public int getModel() {
        return model;
    }

    protected void refresh() {
        // Every exit path releases the connection. Each service is refreshed over the shared
        // connection before addService, so it is added with its description already set; a null
        // device list adds nothing.
        new Thread(new Runnable() {
            @Override
            public void run() {
                GC100Cmd conn = null;
                GCService[] services = null;
                try {
                    conn = GC100Cmd.getConnection(getInetAddress(),true);
                } catch (IOException e) {
                    e.printStackTrace();
                    GC100Cmd.releaseConnection(conn);
                    return;
                }
                try {
                    services = conn.getDevices();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    GC100Cmd.releaseConnection(conn);
                    return;
                }
                if (services == null) {
                    GC100Cmd.releaseConnection(conn);
                    return;
                }
                for (int x = 0; x < services.length; x++) {
                    services[x].refresh(conn);
                    addService(services[x]);
                    if (GC100Cmd.log.isDebugEnabled()) {
                        GC100Cmd.log.debug("Refresh: "+services[x]);
                    }
                }
                GC100Cmd.releaseConnection(conn);
            }
        }).start();
    }
}
