/*
 * Command-line check that connects to a ser2net control port, taking address and port from the
 * arguments or from defaults, prints the reported version and each port with its serial settings,
 * then closes the connection.
 */
package com.welrator.ser2net;

import java.net.InetAddress;

public class Test {

    public static void main(String[] args) throws Exception {
		if(args.length == 0)
			System.err.println("Usage: Test [address [port]] (default 192.168.20.110 "+Ser2Net.CMD_PORT+")");
		InetAddress ip = InetAddress.getByName(args.length > 0 ? args[0] : "192.168.20.110");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : Ser2Net.CMD_PORT;
		Ser2Net s2n = Ser2Net.getConnection(ip,port,false);
		s2n.connect();
		System.out.println("ser2net version: "+s2n.getVersion());
		S2NServiceSERIAL[] ports = s2n.getServices();
		for(int i=0;ports!=null && i<ports.length;i++) {
			System.out.println(ports[i].toString()+" "+ports[i].getSerialParams());
		}
		s2n.close();
	}
}
