package com.welrator.embed.tests;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** A bundled MIDI file plays through MidiTest's worker to its end (Java Sound on alsa-lib's null device). */
class MidiPlayTest {

    @Test
    void pianoC4PlaysToItsEnd() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Stderr is captured, with autoflush, to find the worker's stack traces.
        System.setErr(new PrintStream(buf, true));
        long start = System.currentTimeMillis();
        try {
            MidiTest.play(MidiTest.SND_TEST2);
            Thread worker = null;
            // play returns while the worker runs; it is found only by this exact thread name.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.getName().equals("MidiPlayWorker")) worker = t;
            }
            assertNotNull(worker, "nothing plays");
            // At most ten seconds for the file to end.
            worker.join(10000);
            assertFalse(worker.isAlive());
        } finally {
            // 60000 ms over 120 beats is 500 ms for the quarter note, the least time playing can
            // take.
            System.setErr(err);
        }
        // the worker reports each fault as a stack trace; the JDK's own log lines are not its faults
        assertFalse(buf.toString().contains("\tat "), buf.toString());
        // one quarter note at 120 beats a minute
        assertTrue(System.currentTimeMillis() - start >= 500);
    }
}
