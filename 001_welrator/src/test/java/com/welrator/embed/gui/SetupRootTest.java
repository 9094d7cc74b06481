/*
 * Runs Setup's main in a separate JVM with tp.root pointing at a temporary copy of stubs/tproot.
 * It then reads what the run left under that root: calls.log with the commands it ran, and the
 * logger config it wrote. Copying leaves stubs/tproot itself unchanged.
 */
package com.welrator.embed.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Setup run with -Dtp.root on a copy of stubs/tproot: its files and commands stay under that root. */
class SetupRootTest {

    @Test
    void setupMainWorksUnderTheRoot(@TempDir Path tmp) throws Exception {
        Path src = Paths.get("stubs/tproot");
        Path root = tmp.resolve("tproot");
        try (Stream<Path> files = Files.walk(src)) {
            // Files.walk yields each directory before its contents, so Files.copy creates a
            // directory before the files inside it. The cast lets the stream drive a for-each
            // loop.
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, root.resolve(src.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
        }
        // The child uses the same java executable and classpath as the test JVM, and inheritIO
        // sends its output to the test log.
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dtp.root=" + root, "-cp", System.getProperty("java.class.path"), Setup.class.getName())
                .inheritIO().start();
        // A non-zero exit fails the test before the logs are read.
        assertEquals(0, p.waitFor());
        String calls = Files.readString(root.resolve("calls.log"));
        assertTrue(calls.contains("/sbin/ifconfig eth0\n"), calls);
        assertTrue(calls.contains("/sbin/route -n\n"), calls);
        assertTrue(Files.readString(root.resolve("etc/tp-logger.conf")).contains("LOGGER_TYPE=\"ROTATE-DATE\""));
    }
}
