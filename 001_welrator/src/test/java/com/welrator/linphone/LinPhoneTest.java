package com.welrator.linphone;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import com.welrator.phone.PhoneIface;
import com.welrator.phone.PhoneListener;

/** The SIP phone as MainFrame registers it, on the linphonec stand-in under tp.root (Surefire's copy of stubs/tproot). */
class LinPhoneTest {

    /**
     * Polls at most 100 times 100 ms, about 10 s, then asserts once more so a failure names what
     * was awaited.
     */
    static void await(BooleanSupplier cond, String what) throws InterruptedException {
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(cond.getAsBoolean(), what);
    }

    @Test
    void startCallTerminateAndAnswer() throws Exception {
        PhoneIface.Factory.setInstance(LinPhone.getInstance());
        PhoneIface phone = PhoneIface.Factory.getInstance();
        phone.setShowOnDial(false);
        phone.setShowOnRing(false);
        phone.setShowOnConnect(false);
        // A CopyOnWriteArrayList lets the phone's threads add events while the test reads them.
        List<String> events = new CopyOnWriteArrayList<>();
        phone.addListener(new PhoneListener() {
            public void onRing(String remote) { events.add("ring " + remote); }
            public void onDial(String remote) { events.add("dial " + remote); }
            public void onConnect(String remote) { events.add("connect " + remote); }
            public void onTerminate() { events.add("terminate"); }
            public void onButton1() { }
            public void onButton2() { }
            public void onButton3() { }
            public void onButton4() { }
            public void onButton5() { }
            public void onDtmfReceived(String dtmf) { }
        });
        Path root = Paths.get(System.getProperty("tp.root"));
        phone.start();
        try {
            // The phone must reach idle before it can dial.
            await(() -> phone.getState() == PhoneIface.STATE_IDLE, "not idle after start: " + phone.getState());
            assertTrue(phone.dial("bob@127.0.0.1"));
            await(phone::isConnected, "not connected: " + events);
            // Exactly two callbacks, dial then connect, must precede the hang-up.
            assertEquals(List.of("dial bob@127.0.0.1", "connect bob@127.0.0.1"), events);
            assertTrue(phone.terminate());
            await(() -> events.contains("terminate"), "call not ended: " + events);
            assertEquals(PhoneIface.STATE_IDLE, phone.getState());

            // Writing this file under the root is what makes the phone report an incoming call
            // from that address.
            Files.writeString(root.resolve("ring"), "sip:alice@127.0.0.1");
            await(phone::isRinging, "no incoming call: " + events);
            assertTrue(phone.answer());
            // Five events are dial, connect, terminate, ring and connect, so the incoming call's
            // two sit at indexes 3 and 4.
            await(() -> events.size() == 5, "not answered: " + events);
            assertTrue(phone.isConnected());
            assertEquals(List.of("ring sip:alice@127.0.0.1", "connect sip:alice@127.0.0.1"), events.subList(3, 5));
        } finally {
            phone.stop();
            // The factory is reset so later code gets no stopped instance.
            PhoneIface.Factory.setInstance(null);
        }
        assertFalse(phone.isRunning());
        // The log shows the dialled address with a "sip:" prefix that the test did not pass.
        assertTrue(Files.readString(root.resolve("calls.log")).contains("/usr/bin/linphonec: call sip:bob@127.0.0.1\n"));
    }
}
