/*
 * Converts an InetSocketAddress to and from XStream nodes. The address part is written by the
 * parent converter, followed by a port child holding the port in decimal. Reading scans the child
 * nodes for IP and port, in any order.
 */
package com.welrator.eib;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Converter for XStream persistence engine to serialize
 * InetSocketAddress as its IP address (see XStreamInetAddress) and port.
 */
public class XStreamInetSocketAddress
	extends XStreamInetAddress
{

	@Override
	public boolean canConvert(Class aClass) {
		return InetSocketAddress.class.equals(aClass);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		InetSocketAddress addr = (InetSocketAddress)source;
		// Reuses the parent converter for the InetAddress alone; the port node is added after its
		// output.
		super.marshal(addr.getAddress(), writer, context);
		writer.startNode("port");
		writer.setValue(Integer.toString(addr.getPort()));
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		InetAddress ip = null;
		int port = 0;
		while(reader.hasMoreChildren()) {
			reader.moveDown();
			try {
				// Node names are matched ignoring case; children with any other name are passed
				// over.
				if("IP".equalsIgnoreCase(reader.getNodeName())) {
					ip = InetAddress.getByName(reader.getValue());
				} else if("port".equalsIgnoreCase(reader.getNodeName())) {
					port = Integer.parseInt(reader.getValue());
				}
			} catch(Exception ex) {
				// A bad host text or a non-numeric port comes out as an XStream
				// ConversionException.
				throw new ConversionException(ex);
			}
			reader.moveUp();
		}
		// Missing nodes leave ip null and port 0; a null InetAddress gives the wildcard address.
		return new InetSocketAddress(ip, port);
	}

}
