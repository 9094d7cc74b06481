/*
 * Drives the setup editor pages through their on-screen key buttons, loading values from a
 * MapSetup and checking what saveFields writes back. press finds buttons by label in the component
 * tree and calls their listeners directly. focus moves the keys' target by calling the page's
 * focusLost handler. Most tests follow the same order: loadFields, a saveFields with no edits that
 * returns false, key presses, then a saveFields that returns true, followed by checks on the
 * stored strings. Key traces below read "<<" as delete-before-caret, "<-" and "->" as caret moves,
 * and other labels as typed text, as the assertions bear out.
 */
package com.welrator.embed.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;

import org.junit.jupiter.api.Test;

/** Editor pages load their Setup keys and save what was typed on their keys (needs a display). */
class EditorPagesTest {

    /** Clicks the page's button with this label, as AWT does. */
    static void press(Container page, String label) {
        // Within one container only the first matching button fires, and then the loop returns.
        // Nested containers are searched by recursion, and a match inside one does not stop the
        // loop of its parent.
        for (Component c : page.getComponents()) {
            if (c instanceof Button && label.equals(((Button) c).getLabel())) {
                // Each registered listener is called directly with an ACTION_PERFORMED event
                // carrying the button's action command, so no event queue or real click is
                // involved.
                for (ActionListener l : ((Button) c).getActionListeners())
                    l.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, ((Button) c).getActionCommand()));
                return;
            }
            // Inc/dec number editors are not descended into, so a label search never fires the
            // buttons inside one of them.
            if (c instanceof Container && !(c instanceof FieldEditorIncDecNumber)) {
                press((Container) c, label);
            }
        }
    }

    /** Moves the keys' target to field, as leaving it by a touch does. */
    static void focus(SetupBasePanel page, Component field) {
        // No real focus change happens; the page's focusLost is called with field as the event
        // source.
        page.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
    }

    /**
     * Presses each label once, in the given order, the way a user taps the keypad.
     */
    static void keys(Container page, String... labels) {
        for (String l : labels)
            press(page, l);
    }

    @Test
    void positionLoadsAndSavesTypedCoordinates() {
        MapSetup data = new MapSetup("LOCALE_LATITUDE", "42.7", "LOCALE_LONGTITUDE", "23.3");
        EditorPositionPanel page = new EditorPositionPanel("Position");
        page.loadFields(data);
        assertEquals("42.7", page.lat.getText());
        // Loading alone changes nothing, so saveFields reports no change.
        assertFalse(page.saveFields(data));

        page.lat.setCaretPosition(page.lat.getText().length());
        // With the caret at the end of "42.7", three deletes leave "4", and typing "1.5" gives
        // "41.5".
        keys(page, "<<", "<<", "<<", "1", ".", "5");
        focus(page, page.lon);
        // With the keys now on lon, typing "-" at caret 0 turns "23.3" into "-23.3".
        page.lon.setCaretPosition(0);
        keys(page, "-");
        assertTrue(page.saveFields(data));
        assertEquals("41.5", data.getString("LOCALE_LATITUDE"));
        assertEquals("-23.3", data.getString("LOCALE_LONGTITUDE"));

        // The caret sits after the "-", so this gives "-9923.3", which lon rejects; the dialog's
        // panel check follows that field.
        keys(page, "9", "9");
        assertFalse(page.lon.isValueValid());
        assertFalse(new EditorDialog(null, page).isPanelValid());
    }

    @Test
    void dateTimeSetsTheClockInGmt() throws Exception {
        MapSetup data = new MapSetup();
        SimpleDateFormat gmt = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        gmt.setTimeZone(new SimpleTimeZone(0, "GMT"));
        // The clock is half an hour before midnight GMT on the last day of the year. With a +2 h
        // zone, the page shows 01:30 on the next day and year.
        data.now = gmt.parse("31-12-2026 23:30:00").getTime();
        data.zone = new SimpleTimeZone(2 * 3600 * 1000, "LOC");
        EditorDateTimePanel page = new EditorDateTimePanel("Time");
        page.loadFields(data);
        assertEquals("01-01-2027", page.date.getText());
        assertEquals("01:30:00", page.time.getText());

        focus(page, page.time);
        // The field is emptied first because typed keys insert at the caret rather than replace
        // the text.
        page.time.setText("");
        keys(page, "0", "8", ":", "1", "5");
        assertTrue(page.saveFields(data));
        // The typed 08:15 is local time; with the +2 h zone it goes to ctrlSetDateTime as 06:15
        // GMT, keeping the loaded date.
        assertEquals("01-01-2027 06:15:00", gmt.format(data.clockSet));
    }

    @Test
    void httpUserAndPassword() {
        MapSetup data = new MapSetup("HTTP_USER", "user", "HTTP_PASSWORD", "1111");
        EditorHttpUserPassPanel page = new EditorHttpUserPassPanel("User");
        page.loadFields(data);
        assertEquals("user", page.user.getText());
        assertFalse(page.saveFields(data));
        page.user.setCaretPosition(4);
        // From caret 4 in "user", four deletes empty the field, then "adm1n" is typed.
        keys(page, "<<", "<<", "<<", "<<", "a", "d", "m", "1", "n");
        focus(page, page.pass);
        page.pass.setCaretPosition(4);
        // In "1111" with caret 4, a delete leaves "111", the left move puts the caret at 2, the
        // next delete removes the middle "1", and "z" is inserted there, giving "1z1".
        keys(page, "<<", "<-", "<<", "z");
        assertTrue(page.saveFields(data));
        assertEquals("adm1n", data.getString("HTTP_USER"));
        assertEquals("1z1", data.getString("HTTP_PASSWORD"));
    }

    @Test
    void buttonDelaysStepByHalfSeconds() {
        MapSetup data = new MapSetup("PROJECT_LONGDELAY", "2.5", "PROJECT_ULONGDELAY", "5.0");
        EditorButtonsDelayPanel page = new EditorButtonsDelayPanel("Delays");
        page.loadFields(data);
        assertFalse(page.saveFields(data));
        for (int i = 0; i < 3; i++)
            page.longDelay.actionPerformed(new ActionEvent(page.longDelay.butInc, 0, "+"));
        for (int i = 0; i < 12; i++)
            page.ultraLongDelay.actionPerformed(new ActionEvent(page.ultraLongDelay.butDec, 0, "-"));
        assertTrue(page.saveFields(data));
        assertEquals("4.0", data.getString("PROJECT_LONGDELAY"));
        assertEquals("0.5", data.getString("PROJECT_ULONGDELAY"));
    }

    @Test
    void eibAddressAndServer() {
        MapSetup data = new MapSetup("EIB_ADDRESS", "0.0.127", "EIBNET_SERVER", "0");
        EditorEibAddrPanel page = new EditorEibAddrPanel("KNX");
        page.loadFields(data);
        assertEquals("0.0.127", page.address.getText());
        assertEquals(0, page.server.getSelectedIndex());

        page.address.setCaretPosition(0);
        keys(page, "2");
        // Typing "2" at caret 0 makes "20.0.127"; the field marks it invalid.
        assertFalse(page.address.isValueValid()); // area 20
        // Trace: delete "2" back to "0.0.127", move right, delete the first "0", type "1" to get
        // "1.0.127", move right twice, delete the middle "0", type "5" to get "1.5.127".
        keys(page, "<<", "->", "<<", "1", "->", "->", "<<", "5");
        // The server choice loaded from "0" as index 0 is saved as index "1".
        page.server.setSelectedIndex(1);
        assertTrue(page.saveFields(data));
        assertEquals("1.5.127", data.getString("EIB_ADDRESS"));
        assertEquals("1", data.getString("EIBNET_SERVER"));
    }

    @Test
    void backButtonLeavesTheSetupPage() {
        SetupPanel setup = new SetupPanel(new MapSetup());
        List<String> cmds = new ArrayList<>();
        setup.addActionListener(e -> cmds.add(e.getActionCommand()));
        press(setup, "Back");
        press(setup, "Restart");
        // The panel forwards its buttons' action commands to its own listeners in press order.
        assertEquals(List.of("Back", "Restart"), cmds);
    }
}
