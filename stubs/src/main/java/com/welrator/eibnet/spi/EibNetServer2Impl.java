// Stand-in for the EIBnet/IP (KNXnet/IP) tunnelling server that ETS talks to. A real server would
// outgrow all its callers and no served package does it under these calls; this one only holds
// the bus connection and logs start and stop.
package com.welrator.eibnet.spi;

import com.welrator.eibbus.EibConnection;
import com.welrator.eibnet.EibNetServer2;
import com.welrator.tp.comp.Logger;

public class EibNetServer2Impl implements EibNetServer2 {

    private static final Logger log = Logger.getLogger(EibNetServer2Impl.class);

    private EibConnection con;

    public void setEib(EibConnection con) {
        this.con = con;
    }

    public void start() {
        log.info("EIBnet server stand-in started (no KNXnet/IP service), bus connection: " + con);
    }

    public void stop() {
        log.info("EIBnet server stand-in stopped");
    }
}
