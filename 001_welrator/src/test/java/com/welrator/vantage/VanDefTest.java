/*
 * Checks the sample Vantage design. TestParser prints its tree to stdout and writes it as XML.
 * VanXmlParser loads it, connects to a local VantageController, reads load 5 and sets it.
 */
package com.welrator.vantage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welrator.eib.ctrl.ProducerHelper;
import com.welrator.eib.ctrl.VarHelper;

/** The sample Vantage design: its import by TestParser, and its load on the Vantage stand-in. */
class VanDefTest {

    /**
     * The path is resolved against the working directory.
     */
    static final String DC = "001_welrator/samples/vantage.dc";

    @TempDir
    Path tmp;

    @Test
    void testParserDumpsAndRoundTripsTheDcFile() throws Exception {
        Path xml = tmp.resolve("vantage.xml");
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // stdout is swapped so the dump can be captured; the finally block puts it back even if
        // main throws.
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try {
            TestParser.main(new String[] { DC, xml.toString() });
        } finally {
            System.setOut(out);
        }
        String dump = buf.toString("UTF-8");
        assertTrue(dump.startsWith("Vantage ver=2.3"), dump);
        // \R matches any line break, so the dump splits the same way on any platform.
        String[] lines = dump.split("\\R");
        int living = indexOf(lines, "Living room");
        // Nesting shows as indentation: the room follows the house at six spaces, and its load
        // follows on the next line at eight.
        assertTrue(living > indexOf(lines, "House") && lines[living].startsWith("      "), dump);
        assertEquals("        Load[ vid=5 name='Ceiling light' ]", lines[living + 1], dump);
        assertTrue(dump.contains("Evening"), dump);
        assertTrue(new String(Files.readAllBytes(xml), StandardCharsets.UTF_8).contains("<VanLoad vid=\"5\">"));
    }

    static int indexOf(String[] lines, String text) {
        // Returns the first line that contains text, or -1.
        for (int i = 0; i < lines.length; i++) if (lines[i].contains(text)) return i;
        return -1;
    }

    @Test
    void loadIsReadAndSetOnTheController() throws Exception {
        VantageController controller = new VantageController(3011);
        VanDef def = VanXmlParser.parseVantageDef(new File(DC));
        def.setHost("127.0.0.1");
        def.setPort(3011);
        ProducerHelper status = (ProducerHelper) def.getProducer("Load5.status");
        try {
            def.start();
            // Polls up to 100 × 50 ms = 5 s until the first status arrives.
            for (int i = 0; i < 100 && status.getData() == null; i++) Thread.sleep(50);
            assertEquals(0.0, status.getData(), "GETLOAD 5 answered at connect");
            ((VarHelper) def.getConsumer("Load5.set")).setData(40.0);
            // Polls until the boxed status equals 40.0.
            for (int i = 0; i < 100 && !Double.valueOf(40.0).equals(status.getData()); i++) Thread.sleep(50);
            assertEquals(40.0, status.getData(), "LOAD 5 40.0 reported back as S:LOAD");
            assertEquals(Boolean.TRUE, ((ProducerHelper) def.getProducer("Load5.isOn")).getData());
        } finally {
            // The definition is stopped, waiting up to 2000, before the controller closes.
            def.stop(2000);
            controller.close();
        }
    }
}
