/*
 * Converts an InetAddress to and from a child node named IP that holds its address bytes as
 * dot-separated decimals. marshal writes each byte as an unsigned number. unmarshal scans all
 * children and rebuilds the address from each IP node it finds.
 */
package com.welrator.eib;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Converter for XStream persistence engine to serialize
 * InetAddress as a dotted decimal IP address.
 */
public class XStreamInetAddress
	implements Converter
{

	@Override
	public boolean canConvert(Class aClass) {
		return InetAddress.class.isAssignableFrom(aClass);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		InetAddress addr = (InetAddress)source;
		byte[] bytes;
		if(addr == null) {
			bytes = new byte[] { 0, 0, 0, 0 };
		} else {
			bytes = addr.getAddress();
		}
		writer.startNode("IP");
		StringBuilder sb = new StringBuilder();
		// The mask turns a signed byte into 0..255; for example, byte -64 is written as 192.
		sb.append(bytes[0] & 0xFF);
		for(int i=1; i<bytes.length; ++i) {
			sb.append('.');
			sb.append(bytes[i] & 0xFF);
		}
		writer.setValue(sb.toString());
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		InetAddress result = null;
		// If there are several IP nodes, the last one that converts wins; with no IP node, null is
		// returned.
		while(reader.hasMoreChildren()) {
			reader.moveDown();
			if("IP".equalsIgnoreCase(reader.getNodeName())) {
				String[] ips = reader.getValue().split("\\.");
				byte[] ip = new byte[ips.length];
				for(int i=0; i<ips.length; ++i) {
					// Only the low 8 bits of each parsed part are kept, so "192" is stored as byte
					// -64.
					ip[i] = (byte)(Integer.parseInt(ips[i]) & 0xFF);
				}
				try {
					// The array's length is the number of dotted parts; any length other than 4 or
					// 16 throws UnknownHostException, which is printed, and result keeps its
					// earlier value.
					result = InetAddress.getByAddress(ip);
				} catch(UnknownHostException ex) {
					ex.printStackTrace();
				}
			}
			reader.moveUp();
		}
		return result;
	}

}
