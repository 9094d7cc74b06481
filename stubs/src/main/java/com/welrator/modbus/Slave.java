/* Stand-in for a Modbus TCP device: jamod's own slave (ModbusTCPListener with a process image) on 127.0.0.1. */
package com.welrator.modbus;

import java.net.InetAddress;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.net.ModbusTCPListener;
import net.wimpi.modbus.procimg.SimpleDigitalIn;
import net.wimpi.modbus.procimg.SimpleDigitalOut;
import net.wimpi.modbus.procimg.SimpleInputRegister;
import net.wimpi.modbus.procimg.SimpleProcessImage;
import net.wimpi.modbus.procimg.SimpleRegister;

/**
 * jamod's TCPSlaveTest listens on the host name's address and has one input register; this one
 * listens on 127.0.0.1 and serves what the sample's meter.modbus.xml and modbus.Test read:
 * discrete inputs 0-7, coils 0-1, holding registers 0-1 (250, 0) and input registers 0-5
 * (45, 0, 0, 0, 1004, 1005).
 * Usage: Slave [port] (default 1502)
 */
public class Slave {

    public static ModbusTCPListener start(int port) throws Exception {
        SimpleProcessImage image = new SimpleProcessImage();
        for (int i = 0; i < 8; i++) image.addDigitalIn(new SimpleDigitalIn(i % 2 == 0));
        image.addDigitalOut(new SimpleDigitalOut(true));
        image.addDigitalOut(new SimpleDigitalOut(false));
        image.addRegister(new SimpleRegister(250));
        image.addRegister(new SimpleRegister(0));
        int[] inputs = { 45, 0, 0, 0, 1004, 1005 };
        for (int v : inputs) image.addInputRegister(new SimpleInputRegister(v));
        // jamod's coupler is one per JVM, so each start replaces the image of every listener here,
        // unlike separate devices.
        ModbusCoupler.getReference().setProcessImage(image);
        ModbusCoupler.getReference().setMaster(false);
        ModbusTCPListener listener = new ModbusTCPListener(3, InetAddress.getByName("127.0.0.1"));
        listener.setPort(port);
        listener.start();
        return listener;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1502;
        start(port);
        System.out.println("Modbus TCP slave on 127.0.0.1:" + port);
    }
}
