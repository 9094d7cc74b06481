package com.welrator.discovery.spi;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.welrator.discovery.DiscoveryEvent;
import com.welrator.discovery.DiscoveryEventHandler;
import com.welrator.discovery.DiscoveryManager;
import com.welrator.discovery.Host;
import com.welrator.discovery.TtDiscoveryDaemon;

/** Controller discovery on 127.0.0.1: the driver asks the discovery daemon stand-in and adds its device. */
class TpDiscoveryDriverTest {

    @Test
    void findsTheDeviceOnThisMachine() throws Exception {
        Thread daemon = new Thread(() -> {
            try {
                TtDiscoveryDaemon.main(new String[] { "7997", "DEVICE_UID=00:11:22", "PRODUCT_NAME=Panel 7",
                        "PRODUCT_SERIAL=42", "LICENSE_CONSUMER=Test Home", "FIRMWARE_TP=1.2.3", "FIRMWARE_EIB=2.0.1",
                        "FIRMWARE_BUS=3.0.0" });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The test never stops the daemon's main, so a daemon thread keeps it from holding the JVM
        // open.
        daemon.setDaemon(true);
        daemon.start();
        BlockingQueue<Host> added = new ArrayBlockingQueue<Host>(10);
        DiscoveryEventHandler handler = ev -> {
            if (ev.getEvent() == DiscoveryEvent.HOST_ADD) added.add(ev.getHost());
        };
        DiscoveryManager manager = DiscoveryManager.Factory.getInstance();
        manager.attachEventHandler(handler);
        // Set before the driver is obtained and started, and cleared in finally so later tests do
        // not see it.
        System.setProperty("tp.discovery.address", "127.0.0.1");
        TpDiscoveryDriver driver = TpDiscoveryDriver.getInstance();
        try {
            driver.start();
            // Waits up to 10 s; null means no HOST_ADD arrived.
            Host host = added.poll(10, TimeUnit.SECONDS);
            assertNotNull(host, "no HOST_ADD");
            assertEquals("00:11:22", host.getId());
            assertEquals("Panel 7 #42", host.getName());
            assertEquals("Firmware: TP1.2.3 EIB2.0.1 BUS3.0.0 Licensed to Test Home", host.getDescription());
            assertTrue(host.getInetAddress().isLoopbackAddress());
        } finally {
            driver.stop();
            manager.detachEventHandler(handler);
            System.clearProperty("tp.discovery.address");
        }
    }
}
