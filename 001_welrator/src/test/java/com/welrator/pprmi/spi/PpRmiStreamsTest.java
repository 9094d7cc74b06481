/*
 * Checks that PpRmi value types, time zones, calendars and method signatures come back unchanged
 * after being written through a PpRmiObjectOutput and read through a PpRmiObjectInput. The write
 * and read helpers give each frame a fresh ObjectOutputStream or ObjectInputStream, while the
 * PpRmiObjectOutput and PpRmiObjectInput wrappers may be reused across frames. Reusing a wrapper
 * pair carries its cache from one frame to the next, which the last test relies on; roundTrip
 * takes new wrappers each time, so its frames share no state.
 */
package com.welrator.pprmi.spi;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.welrator.pprmi.TimeZoneHelper;
import com.welrator.rmi.RemoteException;
import com.welrator.rmi.server.ObjID;
import com.welrator.rmi.server.UID;

class PpRmiStreamsTest {

    @BeforeAll
    static void registerExternalizers() {
        // As a BeforeAll method this runs once before any test, so every frame below is written
        // after the class has been initialised.
        PpRmi.getVMID(); // PpRmi's class init registers the externalizers
    }

    /** One frame, as PpRmiClient/PpRmiServerConn send it. */
    static byte[] write(PpRmiObjectOutput out, Object... objs) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(buf);
        out.setObjectOutput(os);
        for (Object obj : objs) out.writeObject(obj);
        // The wrapper is flushed before the stream is closed, so all its output is in buf when the
        // bytes are taken.
        out.flush();
        os.close();
        return buf.toByteArray();
    }

    static Object[] read(PpRmiObjectInput in, byte[] frame, int count) throws Exception {
        in.setObjectInput(new ObjectInputStream(new ByteArrayInputStream(frame)));
        Object[] res = new Object[count];
        for (int i = 0; i < count; i++) res[i] = in.readObject();
        return res;
    }

    static Object roundTrip(Object obj) throws Exception {
        // Fresh wrappers on both sides mean this frame never refers back to an object sent
        // earlier.
        return read(new PpRmiObjectInput(null), write(new PpRmiObjectOutput(null), obj), 1)[0];
    }

    static PpRmiMethodSig ping() throws Exception {
        return new PpRmiMethodSig(TestIface.class.getMethod("ping", TestIface.class, String.class));
    }

    @Test
    void valueTypesRoundTrip() throws Exception {
        PpRmiInstance inst = new PpRmiInstance(new ObjID(), PpRmiClass.newInstance(TestIface.class));
        Serializable[] values = {
            new UID(), new ObjID(), new ObjID(2), PpRmi.getVMID(), new PpRmiLease(PpRmi.getVMID(), 600000L), ping(),
            new PpRmiInvoke(7, ping(), new Serializable[] {inst, "msg", 3}), new PpRmiInvoke(8, ping(), null),
            new PpRmiInvokeResult(7, "done", null), new PpRmiInvokeResult(9, null, new RemoteException("failed")),
            new PpRmiPacket(new ObjID(0), PpRmi.getVersion()),
        };
        for (Serializable value : values) {
            byte[] frame = write(new PpRmiObjectOutput(null), value);
            Object back = roundTrip(value);
            assertSame(value.getClass(), back.getClass());
            // Writing the read-back object again must give the very same bytes, which checks types
            // whose equals is not tested below.
            assertArrayEquals(frame, write(new PpRmiObjectOutput(null), back), value.toString());
            // These four types are compared only by class and bytes; the fields of an invoke and a
            // result are checked after the loop.
            if (!(value instanceof PpRmiInvoke || value instanceof PpRmiInvokeResult || value instanceof PpRmiLease
                    || value instanceof PpRmiPacket)) {
                assertEquals(value, back);
            }
        }
        // values[6] is the invoke with args {inst, "msg", 3} and values[9] is the result carrying
        // the RemoteException.
        PpRmiInvoke invoke = (PpRmiInvoke)roundTrip(values[6]);
        assertEquals(ping(), invoke.method);
        // The instance is compared by its ObjID alone.
        assertEquals(inst.id, ((PpRmiInstance)invoke.args[0]).id);
        assertEquals(3, invoke.args[2]);
        assertEquals("failed", ((PpRmiInvokeResult)roundTrip(values[9])).exception.getMessage());
    }

    @Test
    void timeZoneAndCalendarRoundTrip() throws Exception {
        PpRmiSimpleTimeZone loc = new PpRmiSimpleTimeZone(3600000, "LOC-DST");
        loc.setStartRule(Calendar.MARCH, 2, Calendar.SUNDAY, 7200000);
        loc.setEndRule(Calendar.OCTOBER, 4, Calendar.SUNDAY, 10800000);
        PpRmiSimpleTimeZone onOrAfter = new PpRmiSimpleTimeZone(3600000, "LOC-ON-OR");
        onOrAfter.setStartRule(Calendar.MARCH, 8, Calendar.SUNDAY, 7200000, true); // the first Sunday on or after the 8th
        onOrAfter.setEndRule(Calendar.OCTOBER, 31, Calendar.SUNDAY, 10800000, false); // the last Sunday on or before the 31st
        for (TimeZone tz : new TimeZone[] {TimeZoneHelper.getTimeZone("US/Eastern"), TimeZone.getTimeZone("Europe/Berlin"), loc, onOrAfter}) {
            TimeZone back = (TimeZone)roundTrip(tz);
            assertEquals(tz.getID(), back.getID());
            assertTrue(tz.hasSameRules(back), tz.getID());

            Calendar cal = Calendar.getInstance(tz);
            // The wall clock is set in tz, so HOUR_OF_DAY reading 12 after the round trip shows
            // the zone came back with the calendar, not just the instant.
            cal.set(2026, Calendar.JULY, 1, 12, 30, 0);
            Calendar calBack = (Calendar)roundTrip(cal);
            assertEquals(cal.getTimeInMillis(), calBack.getTimeInMillis());
            assertEquals(12, calBack.get(Calendar.HOUR_OF_DAY), tz.getID());
        }
    }

    @Test
    void methodSigResolvesPing() throws Exception {
        PpRmiMethodSig sig = (PpRmiMethodSig)roundTrip(ping());
        assertEquals(TestIface.class.getMethod("ping", TestIface.class, String.class), sig.getMethod(TestIface.class));
        // A class without ping resolves to null.
        assertNull(sig.getMethod(String.class));
    }

    @Test
    void cacheableSentOnceUnlessFrameFails() throws Exception {
        PpRmiObjectOutput out = new PpRmiObjectOutput(null);
        PpRmiObjectInput in = new PpRmiObjectInput(null);
        // The same out and in are used for both frames, so in must read first before second, as a
        // receiver would.
        byte[] first = write(out, ping());
        byte[] second = write(out, ping(), ping());
        assertTrue(second.length < first.length, "the second frame refers back to the first");
        assertEquals(ping(), read(in, first, 1)[0]);
        Object[] back = read(in, second, 2);
        // Both references in the second frame resolve to one object.
        assertSame(back[0], back[1]);

        PpRmiMethodSig sig = new PpRmiMethodSig(TestIface.class.getMethod("getName"));
        // sig goes into a stream that is dropped unflushed; the reader never sees it, yet the next
        // real frame must still let in read sig back.
        out.setObjectOutput(new ObjectOutputStream(new ByteArrayOutputStream()));
        out.writeObject(sig); // a frame that is never flushed nor sent
        assertEquals(sig, read(in, write(out, sig), 1)[0]);
    }
}
