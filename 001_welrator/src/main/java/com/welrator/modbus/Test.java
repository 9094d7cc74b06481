/*
 * A console check of a Modbus TCP server. It connects, reads seven discrete inputs and two input
 * registers from unit 1 through one transaction object, prints them and closes the connection.
 */
package com.welrator.modbus;

import java.net.InetAddress;
import java.net.UnknownHostException;

import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.net.TCPMasterConnection;

public class Test {

    public static void main(String[] args) throws UnknownHostException, Exception {

        TCPMasterConnection con = null;
        ModbusTCPTransaction trans = null;
        ReadInputDiscretesRequest req = null;
        ReadInputRegistersRequest req2 = null;
        ReadInputDiscretesResponse res = null;
        ReadInputRegistersResponse res2 = null;

        // With no arguments it only prints the usage and then carries on with the default host and
        // port.
        if (args.length == 0)
            System.err.println("Usage: Test [host [port]] (default 203.0.113.10 1502)");
        String host = args.length > 0 ? args[0] : "203.0.113.10";
        // A non-numeric port makes parseInt throw NumberFormatException, which ends the program.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 1502;
        InetAddress addr = InetAddress.getByName(host);
        con = new TCPMasterConnection(addr);
        con.setPort(port);
        System.out.println("Try to connect to modbus TCP server...");
        // connect throws if the server cannot be reached, so nothing below runs.
        con.connect();
        System.out.println("Connected!");

        // Reads 7 discrete inputs starting at reference 0.
        req = new ReadInputDiscretesRequest(0, 7);
        req.setUnitID(1);

        trans = new ModbusTCPTransaction(con);
        trans.setRequest(req);
        trans.execute();
        res = (ReadInputDiscretesResponse)trans.getResponse();
        System.out.println("Digital Inputs Status=" + res.getDiscretes().toString());

        // The same transaction is reused with a new request, and indexes 0 and 1 of the response
        // hold registers 4 and 5.
        req2 = new ReadInputRegistersRequest(4, 2);
        req2.setUnitID(1);
        trans.setRequest(req2);
        trans.execute();
        res2 = (ReadInputRegistersResponse)trans.getResponse();
        System.out.println("Input Registers1=" + res2.getRegisterValue(0));
        System.out.println("Input Registers2=" + res2.getRegisterValue(1));

        System.out.println("Closing the connection...");
        con.close();
        System.out.println("Closed!");
    }
}
