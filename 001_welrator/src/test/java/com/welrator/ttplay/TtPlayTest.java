package com.welrator.ttplay;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.welrator.tp.comp.Rect;

/** The video player on the ttplay stand-in under tp.root (Surefire's copy of stubs/tproot). */
class TtPlayTest {

    @Test
    void playsStopsAndAnswersThePing() throws Exception {
        Path log = Paths.get(System.getProperty("tp.root"), "calls.log");
        // Only the part of the log written after this offset is checked, so earlier runs do not
        // count.
        long from = Files.exists(log) ? Files.size(log) : 0;
        TtPlay ttplay = TtPlay.getInstance();
        ttplay.start();
        try {
            // Waits at most 50 × 100 ms = 5 s for the player to come up.
            for (int i = 0; i < 50 && !ttplay.isRunning(); i++) Thread.sleep(100);
            assertTrue(ttplay.isRunning());
            assertTrue(ttplay.play("cam1", new Rect(10, 20, 320, 240), "mjpeg", "http://127.0.0.1:8081/", true));
            assertTrue(ttplay.pause("cam1"));
            // unanswered pings would restart the player after about five seconds
            Thread.sleep(7000);
            assertTrue(ttplay.isRunning());
        } finally {
            ttplay.stop();
        }
        String calls = Files.readString(log).substring((int) from);
        // Splitting with limit -1 keeps a trailing empty piece, so pieces minus one is the number
        // of launches; exactly one means no restart happened.
        assertEquals(1, calls.split("/usr/bin/ttplay \n", -1).length - 1, calls);
        // pause is expected to show up in the log as stop.
        assertTrue(calls.contains("/usr/bin/ttplay: play -n cam1 -p 10 20 -s 320 240 -f mjpeg -z http://127.0.0.1:8081/\n"
                + "/usr/bin/ttplay: stop cam1\n"), calls);
        assertTrue(calls.endsWith("/usr/bin/ttplay: exit\n"), calls);
    }
}
