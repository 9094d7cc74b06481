/*
 * Stand-in for the KNX-USB interface driver (a device, not rebuilt). It is an in-memory bus line:
 * group writes are kept per group, a group read request is answered with a response frame
 * carrying the group's last value (no answer for a group never written), and connectToDevice
 * answers for the devices that have sent on the line. putFrame puts a frame on the line as
 * another device would send it; only a test's or a try's own call uses it.
 */
package com.welrator.eibbus.spi.usb;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.welrator.eibbus.BCU;
import com.welrator.eibbus.DeviceConnection;
import com.welrator.eibbus.EibAddr;
import com.welrator.eibbus.EibConnection;
import com.welrator.eibbus.EibInterface;
import com.welrator.eibbus.HandlerData;
import com.welrator.eibbus.data.EibData;
import com.welrator.eibbus.data.EibDataRaw;
import com.welrator.eibbus.spi.emi.LPDU;
import com.welrator.eibbus.spi.emi.NPDU;

public class EibConnectionImpl implements EibConnection {

	private static final EibInterface LINE = new EibInterface() {
		public String getName() {
			return "KNX-USB (in-memory line)";
		}

		public EibConnection connect() {
			return new EibConnectionImpl();
		}
	};

	/** Last value and sender per group, and the devices that have sent on the line. */
	private static final Map<EibAddr, LPDU> lastWrites = new HashMap<>();
	private static final Set<EibAddr> devices = new HashSet<>();
	private static final List<EibConnectionImpl> connections = new CopyOnWriteArrayList<>();

	private final List<HandlerData> handlers = new CopyOnWriteArrayList<>();
	/** The bus coupler's memory; a BCU 1 with mask version 0012. */
	private final byte[] memory = new byte[0x200];
	private volatile boolean connected = true;
	private int activeMode;
	private EibAddr localAddr = new EibAddr(0, 0, 255);
	private long sendDelay;

	private EibConnectionImpl() {
		memory[BCU.MASK_VERSION + 1] = 0x12;
		connections.add(this);
	}

	public static EibInterface[] findInterfaces() {
		return new EibInterface[] { LINE };
	}

	/** Puts a frame on the line as another device sends it. */
	public static void putFrame(LPDU frame) {
		deliver(null, frame);
	}

	/** Records the frame on the line and hands it to every open connection but the sender. */
	private static void deliver(EibConnectionImpl sender, LPDU frame) {
		synchronized (lastWrites) {
			devices.add(frame.srcAddr);
			if (frame.dstAddr.isGroupAddress() && frame.npdu.apci != NPDU.APCI_READ)
				lastWrites.put(frame.dstAddr, frame);
		}
		for (EibConnectionImpl c : connections)
			if (c != sender)
				for (HandlerData h : c.handlers)
					if (h.onData(frame))
						break;
	}

	/** The line does not lose power, so the flag has nothing to act on. */
	public void setCloseIfNoPower(boolean closeIfNoPower) {
	}

	public void addDataHandler(HandlerData handler) {
		handlers.add(handler);
	}

	public void removeDataHandler(HandlerData handler) {
		handlers.remove(handler);
	}

	public void close() {
		connected = false;
		connections.remove(this);
	}

	public boolean isConnected() {
		return connected;
	}

	public int getSupportedEmiTypes() {
		return 1;
	}

	public boolean setActiveEmiType(int emiType) {
		return (emiType & getSupportedEmiTypes()) != 0;
	}

	public int getActiveMode() {
		return activeMode;
	}

	public boolean setActiveMode(int mode) {
		activeMode = mode;
		return true;
	}

	public void setLocalAddress(EibAddr addr, boolean persistent) throws IOException {
		check();
		localAddr = addr;
	}

	/** The in-memory line has no bit rate. */
	public void setTransmissionRate(int bitsPerSecond) {
	}

	public void setSendDelay(long millis) {
		sendDelay = millis;
	}

	private void check() throws IOException {
		if (!connected)
			throw new IOException("connection closed");
	}

	private void send(EibAddr group, int apci, EibData data) throws IOException {
		check();
		deliver(this, new LPDU(localAddr, group, new NPDU(apci, data)));
		try {
			Thread.sleep(sendDelay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void groupValueWrite(EibAddr group, EibData data) throws IOException {
		send(group, NPDU.APCI_WRITE, data);
	}

	public void groupValueReadRequest(EibAddr group) throws IOException {
		send(group, NPDU.APCI_READ, null);
		LPDU last;
		synchronized (lastWrites) {
			last = lastWrites.get(group);
		}
		if (last != null)
			deliver(null, new LPDU(last.srcAddr, group, new NPDU(NPDU.APCI_RESPONSE, new EibDataRaw(last.npdu))));
	}

	public DeviceConnection connectToDevice(EibAddr addr, boolean keepAlive) throws IOException {
		check();
		synchronized (lastWrites) {
			if (!devices.contains(addr))
				throw new IOException("no device " + addr + " on the line");
		}
		return new DeviceConnection() {
			/** Application running, not in programming mode. */
			public int getSystemState() {
				return 0x2E;
			}

			/** The nominal bus voltage. */
			public double readEibBusVoltage(int channel) {
				return 29.0;
			}

			public void close() {
			}
		};
	}

	public byte[] readMemory(int address, int length) throws IOException {
		check();
		byte[] res = new byte[length];
		System.arraycopy(memory, address, res, 0, length);
		return res;
	}

	public void writeMemory(int address, byte[] data) throws IOException {
		check();
		System.arraycopy(data, 0, memory, address, data.length);
	}
}
