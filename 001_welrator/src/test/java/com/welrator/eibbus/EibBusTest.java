/*
 * Runs the bus API on an in-memory line reached through the first interface EibBus.findInterfaces
 * lists. Frames injected with EibConnectionImpl.putFrame, or written by one connection, reach the
 * data handlers of connections on that line. The line keeps the last value written to each group,
 * so a read request gets an answer. Each test closes its connections in finally; a closed
 * connection reports not connected and refuses to write.
 */
package com.welrator.eibbus;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welrator.eibbus.data.EibDataRaw;
import com.welrator.eibbus.data.EibType;
import com.welrator.eibbus.spi.emi.LPDU;
import com.welrator.eibbus.spi.emi.NPDU;
import com.welrator.eibbus.spi.usb.EibConnectionImpl;

/** The bus API on the KNX-USB stand-in's in-memory line. */
class EibBusTest {

    static class Collector implements HandlerData {
        /**
         * Frames are kept in arrival order; the checks right after each call see them, so delivery
         * has happened before the call returns.
         */
        final List<LPDU> frames = new ArrayList<>();

        public boolean onData(LPDU message) {
            frames.add(message);
            return true;
        }
    }

    static EibConnection open(Collector c) throws IOException {
        // Each call connects anew, so two calls give two connections on the same line.
        EibConnection con = EibBus.findInterfaces()[0].connect();
        if (c != null)
            con.addDataHandler(c);
        return con;
    }

    @Test
    void framePutOnTheBusReachesHandler() throws IOException {
        Collector c = new Collector();
        EibConnection con = open(c);
        try {
            EibAddr dev = new EibAddr(1, 1, 20);
            EibAddr grp = new EibAddr(true, 3, 0, 1);
            // A one-octet group write from device 1.1.20 to group 3/0/1.
            EibConnectionImpl.putFrame(new LPDU(dev, grp, new NPDU(NPDU.APCI_WRITE, new EibDataRaw(0, new byte[] { 1 }))));
            assertEquals(1, c.frames.size());
            LPDU f = c.frames.get(0);
            assertTrue(f.isDataFrame() && !f.isExtDataFrame() && f.npdu.isData());
            assertEquals(grp, f.dstAddr);
            // The handler sees APCI 128 for the frame that was built with APCI_WRITE.
            assertEquals(128, f.npdu.apci);
            assertEquals(1L, new EibDataRaw(f.npdu).getValue());
            // the device that sent now answers; another does not
            assertNotEquals(0, con.connectToDevice(dev, false).getSystemState() & 0x28);
            assertThrows(IOException.class, () -> con.connectToDevice(new EibAddr(1, 1, 99), false));
            // The BCU helpers run over the same connection; the mask version read back is 0x0012.
            BCU.clrAllAddrs(con);
            assertEquals(0x0012, BCU.getMaskVer(con));
        } finally {
            con.close();
        }
        assertFalse(con.isConnected());
        // After close, a write throws IOException instead of sending.
        assertThrows(IOException.class, () -> con.groupValueWrite(new EibAddr(true, 3, 0, 1), null));
    }

    @Test
    void readGetsLastValueWritten() throws IOException {
        Collector c = new Collector();
        EibConnection writer = open(null);
        EibConnection reader = open(c);
        try {
            EibAddr grp = new EibAddr(true, 3, 0, 2);
            // Main type 9 with subtype 9.001, the temperature type also used in EibTypeDefTest.
            EibType temp = EibType.Helper.makeEibType(0x9FF, 0x901);
            writer.groupValueWrite(grp, temp.getEibTypeDef().makeEibData("20"));
            writer.groupValueWrite(grp, temp.getEibTypeDef().makeEibData("21.5"));
            // Only the reader has a collector, so these are the writer's two frames as seen from
            // the other connection.
            assertEquals(2, c.frames.size(), "the other connection reads the writes");
            c.frames.clear();
            // The read goes out from the reader, and the answer built from the stored value comes
            // back to the reader's handler.
            reader.groupValueReadRequest(grp);
            assertEquals(1, c.frames.size());
            LPDU answer = c.frames.get(0);
            assertEquals(64, answer.npdu.apci);
            assertEquals(grp, answer.dstAddr);
            // The answer carries the last write, 21.5 encoded as 0x0C33, not the first value 20.
            assertArrayEquals(new byte[] { 0x0C, 0x33 }, new EibDataRaw(answer.npdu).getBytes());
        } finally {
            writer.close();
            reader.close();
        }
    }

    @Test
    void readOfUnwrittenGroupGetsNoAnswer() throws IOException {
        Collector c = new Collector();
        EibConnection con = open(c);
        try {
            con.groupValueReadRequest(new EibAddr(true, 3, 0, 3));
            // Nothing was ever written to 3/0/3, so no answer comes.
            assertTrue(c.frames.isEmpty());
        } finally {
            con.close();
        }
    }

    @Test
    void versionFromBundle() {
        // The full version is the three parts joined with dots.
        assertEquals(Version.getVersionMajor() + "." + Version.getVersionMinor() + "." + Version.getBuildNumber(),
                Version.getVersionFull());
    }
}
