package com.welrator.ser2net;

import java.net.InetAddress;

public class Test {

    public static void main(String[] args) throws Exception {
		// The target address is fixed in the code.
		byte[] b = { (byte) 192, (byte) 168, 20, 110 };
		InetAddress ip = InetAddress.getByAddress(b);
		Ser2Net s2n = Ser2Net.getConnection(ip,false);
		s2n.connect();
		System.out.println("ser2net version: "+s2n.getVersion());
		S2NServiceSERIAL[] ports = s2n.getServices();
		for(int i=0;ports!=null && i<ports.length;i++) {
			System.out.println(ports[i].toString()+" "+ports[i].getSerialParams());
		}
		// Closes directly without releaseConnection; the reference taken above is dropped with the
		// map entry.
		s2n.close();
	}
}
