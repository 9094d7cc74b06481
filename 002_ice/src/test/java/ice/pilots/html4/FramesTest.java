/*
 * Loads a frameset page and an iframe page and waits for each named frame's viewport to finish. It
 * then checks the text that each frame's document holds and the AWT bounds of the frame's
 * component. The helper text does both the waiting and the lookup by frame name and element id.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import ice.examples.Browser;
import ice.storm.StormBase;
import ice.storm.Viewport;
import java.awt.Component;
import java.awt.Panel;
import java.awt.Rectangle;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Frames render in their own viewports (H9). */
class FramesTest {
    @TempDir
    Path dir;

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, for the state "done", then fails with the
     * frame's name if no viewport has it; the cast fails unless the frame holds an HTML pilot.
     */
    private static String text(StormBase storm, String frame, String id) throws Exception {
        for (int i = 0; i < 200 && !"done".equals(storm.getViewportState(frame)); i++)
            Thread.sleep(50);
        Viewport viewport = storm.findViewportByName(frame);
        assertNotNull(viewport, frame);
        return ((ThePilot)viewport.getPilot()).getDocument().getElementById(id).getTextContent();
    }

    @Test
    void framesetPageShowsBothFrames() throws Exception {
        Files.writeString(dir.resolve("left.html"), "<html><body><p id=p>left side</p></body></html>");
        Files.writeString(dir.resolve("right.html"), "<html><body><p id=p>right side</p></body></html>");
        Path page = Files.writeString(dir.resolve("frames.html"),
            "<html><frameset cols='40%,60%'><frame name=left src=left.html><frame name=right src=right.html></frameset></html>");
        Panel window = new Panel();
        window.setSize(500, 300);
        StormBase storm = Browser.show(window, page.toString());
        try {
            assertEquals("left side", text(storm, "left", "p"));
            assertEquals("right side", text(storm, "right", "p"));
            // The panel is never shown, so its frame components get their bounds only from this
            // explicit layout.
            window.doLayout();
            Component left = storm.findViewportByName("left").getPilotComponent();
            Component right = storm.findViewportByName("right").getPilotComponent();
            assertTrue(window.isAncestorOf(left) && window.isAncestorOf(right));
            assertEquals(0, left.getX());
            assertEquals(left.getX() + left.getWidth(), right.getX(), "side by side");
            // The cols 40% and 60% of the 500-pixel panel give 200 and 300 pixels; the delta of 5
            // lets the split be off by a few pixels.
            assertEquals(200, left.getWidth(), 5);
            assertEquals(300, right.getWidth(), 5);
            assertEquals(300, left.getHeight());
        } finally {
            storm.dispose();
        }
    }

    @Test
    void iframeShowsItsPageInItsOwnViewport() throws Exception {
        Files.writeString(dir.resolve("inner.html"), "<html><body><p id=p>inside</p></body></html>");
        try (PageFixture page = new PageFixture(dir,
                "<html><body><p>outside</p><iframe id=inner src=inner.html width=200 height=100></iframe></body></html>", 400)) {
            assertEquals("inside", text(page.storm, "inner", "p"));
            Component inner = page.storm.findViewportByName("inner").getPilotComponent();
            assertTrue(page.panel.isAncestorOf(inner));
            // The panel is never shown, so the iframe component's container is laid out by hand;
            // the expected 200 by 100 comes from the iframe's width and height attributes.
            inner.getParent().doLayout();
            assertEquals(new Rectangle(0, 0, 200, 100), inner.getBounds(), "the iframe's size");
        }
    }
}
