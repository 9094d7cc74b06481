/*
 * Runs Version.main with -v while stdout is captured, restoring System.out in finally. It checks
 * the trimmed output and getVersionFull against the expected version strings.
 */
package com.welrator.eib;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void dashVPrintsTheShippedVersion() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[] {"-v"});
        } finally {
            System.setOut(old);
        }
        assertEquals("100", out.toString().trim());
        assertEquals("1.0.1", Version.getVersionFull());
    }
}
