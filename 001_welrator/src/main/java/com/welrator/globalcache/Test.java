/*
 * Console program for trying discovery by hand. It prints the local host and every network
 * interface, then attaches itself to the DiscoveryManager so each discovery event gets printed. It
 * starts the GlobalCache driver and stops it once input is waiting on standard input.
 */
package com.welrator.globalcache;

import com.welrator.discovery.DiscoveryEvent;
import com.welrator.discovery.DiscoveryEventHandler;
import com.welrator.discovery.DiscoveryManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

public class Test implements DiscoveryEventHandler {

    @Override
    public void onDiscoveryEvent(DiscoveryEvent event) {
        // For event code 17 the event's host is printed as well; any other code prints the event
        // alone.
        if (event.getEvent() == 17) {
            System.out.println(event + " " + event.getHost());
        } else {
            System.out.println(event);
        }
    }

    public static void main(String[] args) {
        try {
            System.out.println("Local Host is: "+InetAddress.getLocalHost());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        Enumeration iter = null;
        try {
            iter = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // iter stays null if listing the interfaces failed, and then nothing is printed here.
        while ((iter != null) && (iter.hasMoreElements())) {
            NetworkInterface intf = (NetworkInterface) iter.nextElement();
            System.out.println("Intf: " + intf.getName() + " - " + intf.toString());
        }
        Test test = new Test();
        DiscoveryManager manager = DiscoveryManager.Factory.getInstance();
        manager.attachEventHandler(test);
        DiscoveryDriver driver = DiscoveryDriver.getInstance();
        driver.start();
        // Polls standard input every 500 ms and leaves the loop as soon as any byte is waiting or
        // the main thread is interrupted.
        while (true) {
            try {
                if (System.in.available() > 0) break;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                break;
            }
        }
        driver.stop();
        System.out.println("EXIT");
    }
}
