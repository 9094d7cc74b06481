/*
 * Tests the field editors used by the setup pages. They cover regex and range validation with the
 * foreground colour as feedback, caret editing driven by injectKeyEvent instead of the AWT queue,
 * IP address parsing, and TIcon's image loading. key sends KEY_PRESSED codes for caret moves and
 * deletion, while type sends KEY_TYPED characters; a new TLabel serves only as the event source.
 */
package com.welrator.embed.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Field editors of the setup pages; AWT components, so the tests need a display (Xvfb). */
class FieldEditorTest {

    static void key(FieldEditorIface ed, int code) {
        ed.injectKeyEvent(new KeyEvent(new TLabel(), KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
    }

    static void type(FieldEditorIface ed, String chars) {
        for (char c : chars.toCharArray())
            ed.injectKeyEvent(new KeyEvent(new TLabel(), KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
    }

    @Test
    void validatorColoursAndEmptyValues() {
        FieldEditorText ed = new FieldEditorText("12:30");
        ed.setValidator("[0-2][0-9]:[0-5][0-9]");
        assertTrue(ed.isValueValid());
        assertEquals(Color.BLACK, ed.getForeground());
        ed.setText("12:70");
        assertFalse(ed.isValueValid());
        // Text that fails the validator makes getValue return null.
        assertNull(ed.getValue());
        assertEquals(Color.RED, ed.getForeground());
        ed.setText("");
        // An empty text counts as valid until setValueEmptyValid(false) is called.
        assertTrue(ed.isValueValid());
        ed.setValueEmptyValid(false);
        assertFalse(ed.isValueValid());
        assertEquals(Color.RED, ed.getForeground());

        FieldEditorNumber num = new FieldEditorNumber(5);
        num.setRange(0, 10);
        assertEquals(5, num.getValue());
        num.setText("11");
        // 11 lies above the range 0 to 10, so getValue is null.
        assertNull(num.getValue());
    }

    @Test
    void injectedKeysEditAtTheCaretAndNotify() {
        FieldEditorText ed = new FieldEditorText();
        int[] changes = {0};
        ed.addFieldEditorListener(e -> changes[0]++);
        type(ed, "1234");
        assertEquals("1234", ed.getText());
        key(ed, KeyEvent.VK_LEFT);
        key(ed, KeyEvent.VK_LEFT);
        type(ed, "9");
        // Two left moves from caret 4 put the caret at 2, so "9" goes between "2" and "3".
        assertEquals("12934", ed.getText());
        key(ed, KeyEvent.VK_BACK_SPACE);
        key(ed, KeyEvent.VK_BACK_SPACE);
        // The caret was at 3 after the "9"; two backspaces remove "9" and "2", leaving "134" with
        // the caret at 1.
        assertEquals("134", ed.getText());
        key(ed, KeyEvent.VK_RIGHT);
        key(ed, KeyEvent.VK_RIGHT);
        // The third right move goes past the end and changes nothing, so "5" is appended.
        key(ed, KeyEvent.VK_RIGHT);
        type(ed, "5");
        assertEquals("1345", ed.getText());
        key(ed, KeyEvent.VK_LEFT);
        ed.setCaretPosition(0);
        key(ed, KeyEvent.VK_BACK_SPACE);
        key(ed, KeyEvent.VK_LEFT);
        assertEquals("1345", ed.getText());
        // Only text changes notify: four typed, one "9", two deletions and one "5" make 8. Caret
        // moves and the backspace at position 0 do not notify.
        assertEquals(8, changes[0]);

        ed.setEditable(false);
        type(ed, "7");
        // A non-editable editor ignores typed keys.
        assertEquals("1345", ed.getText());
    }

    @Test
    void ipValueOfGoodAndBadAddresses() throws Exception {
        FieldEditorIP ip = new FieldEditorIP();
        ip.setText("192.168.1.70");
        assertEquals("192.168.1.70", ip.getIPValue().getHostAddress());
        // The rejected forms are: an octet above 255, three parts, a trailing dot, letters, a
        // leading zero, and empty text.
        for (String bad : new String[] {"192.168.1.256", "10.0.0", "10.0.0.1.", "a.b.c.d", "010.0.0.1", ""}) {
            ip.setText(bad);
            assertNull(ip.getIPValue(), bad);
        }
        // The last text set was empty, and the colour stays black even though getIPValue returned
        // null.
        assertEquals(Color.BLACK, ip.getForeground());
        ip.setText("10.0.0");
        assertEquals(Color.RED, ip.getForeground());
    }

    @Test
    void iconTakesItsPreferredSizeFromTheLoadedImage(@TempDir Path tmp) throws Exception {
        Path png = tmp.resolve("icon.png");
        ImageIO.write(new BufferedImage(24, 16, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        TIcon icon = new TIcon(png.toString()); // the image loads in the background
        // Polls at most 100 times 50 ms, about 5 s, for the size set by the background load.
        for (int i = 0; i < 100 && !icon.isPreferredSizeSet(); i++) // getPreferredSize here would compute a size
            Thread.sleep(50);
        assertEquals(new Dimension(24, 16), icon.getPreferredSize());
    }
}
