/*
 * Builds a StandardStreamInputOutput named build over empty input and a byte buffer. It then
 * checks that err and out are one writer, and that println puts the name and OUTPUT : before the
 * text.
 */
package org.taldenex.windows;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class StandardStreamInputOutputTest {

    @Test
    void writerPrefixesTheNameAndErrSharesIt() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StandardStreamInputOutput io = new StandardStreamInputOutput("build", new ByteArrayInputStream(new byte[0]), out);
        assertSame(io.getErr(), io.getOut());
        io.getErr().println("done", null);
        assertEquals("build OUTPUT : done" + System.lineSeparator(), out.toString());
    }
}
