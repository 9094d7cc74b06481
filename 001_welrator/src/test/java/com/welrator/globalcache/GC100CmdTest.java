package com.welrator.globalcache;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.welrator.discovery.DiscoveryEvent;
import com.welrator.discovery.Host;
import com.welrator.discovery.Service;
import com.welrator.eib.ExtDeviceGlobalCache;
import com.welrator.ir.IrChannel;
import com.welrator.ir.IrCmdVariant;
import com.welrator.ir.IrNotifier;
import com.welrator.ir.spi.IrCmdGCIRE;

/** The GC-100 links through the project's own classes against the GC100Device stand-in on 127.0.0.1. */
class GC100CmdTest {

    static final InetAddress LOCAL = InetAddress.getLoopbackAddress();
    static GC100Device device;

    @BeforeAll
    static void startDevice() throws Exception {
        device = new GC100Device(4998, LOCAL);
    }

    @AfterAll
    static void stopDevice() throws Exception {
        // The client's connection to LOCAL is closed before the device it talks to.
        GC100Cmd.closeConnection(LOCAL);
        device.close();
    }

    @Test
    void irSendOfADeviceServiceEndsOnCompleteir() throws Exception {
        ExtDeviceGlobalCache gc = new ExtDeviceGlobalCache("GC", 10012);
        gc.setAddress(LOCAL);
        // The channel comes from the service found by its name on the device object.
        IrChannel ir = (IrChannel) gc.getServiceByName("IR on 4:1").getChannel(false);
        // States arrive on the notifier's thread, so a blocking queue lets the test wait for each
        // with a timeout.
        BlockingQueue<Integer> states = new LinkedBlockingQueue<Integer>();
        IrNotifier notifier = new IrNotifier() {
            public void irNotify(int state) {
                states.add(state);
            }
        };
        long start = System.currentTimeMillis();
        ir.sendIrDelayed(0, IrCmdGCIRE.parse("GC-IRE,38000,22,42A,54,42AAA,22,73,54,73AB,23,1760"),
                IrCmdVariant.NONE, 1, notifier, 0);
        // TRANSMIT must come first and DONE second, each within 5 s.
        assertEquals(IrNotifier.TRANSMIT, states.poll(5, TimeUnit.SECONDS));
        assertEquals(IrNotifier.DONE, states.poll(5, TimeUnit.SECONDS));
        // without the completeir the thread waits 10 s before it ends the send
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    void discoveryOnLoopbackFindsTheDeviceAndRefreshesItsModules() throws Exception {
        System.setProperty("tp.globalcache.address", "127.0.0.1");
        BlockingQueue<DiscoveryEvent> events = new LinkedBlockingQueue<DiscoveryEvent>();
        DiscoveryDriver driver = DiscoveryDriver.getInstance();
        driver.attachEventHandler(events::add);
        driver.start();
        try {
            Host host = null;
            Map<String, String> services = new HashMap<String, String>();
            // Stops once 11 services were seen, or when 5 s pass with no new event; if no HOST_ADD
            // arrived, host stays null and the checks below fail.
            for (DiscoveryEvent e; services.size() < 11 && (e = events.poll(5, TimeUnit.SECONDS)) != null;) {
                if (e.getEvent() == DiscoveryEvent.HOST_ADD) host = e.getHost();
                if (e.getEvent() == DiscoveryEvent.SERVICE_ADD) {
                    Service s = e.getService();
                    services.put(s.getName(), s.getDescription());
                }
            }
            assertEquals("GC-100-12", host.getType());
            assertEquals(LOCAL, host.getInetAddress());
            assertEquals(11, host.getServices().length);
            assertEquals("9600,8N1", services.get("RS232 on 2:1"));
            assertEquals("OFF", services.get("RELAY on 3:3"));
            assertEquals("Mode:IR", services.get("IR on 5:1"));
        } finally {
            // The driver is stopped and the address property cleared even on failure, so neither
            // reaches later tests.
            driver.stop();
            System.clearProperty("tp.globalcache.address");
        }
    }
}
