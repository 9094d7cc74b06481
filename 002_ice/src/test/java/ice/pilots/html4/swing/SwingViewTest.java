/*
 * Renders pages with the "swing" component toolkit into a JPanel that is never shown. After
 * waiting for the main viewport to load, the test lays out the DocView on the event thread itself.
 * It then checks the Swing form controls made for the example page, a painted table border and
 * whether text areas are enabled. The DocView is taken as the window's first child, and the
 * controls as children of its panel.
 */
package ice.pilots.html4.swing;

import static org.junit.jupiter.api.Assertions.*;

import ice.examples.Browser;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DNode;
import ice.pilots.html4.ThePilot;
import ice.pilots.html4.TheView;
import ice.storm.StormBase;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.JTextArea;
import org.junit.jupiter.api.io.TempDir;

/** The example page in the Swing toolkit (setComponentToolkitName("swing")). */
class SwingViewTest {
    @Test
    void exampleWithSwingRendersThePage() throws Exception {
        JPanel window = new JPanel();
        window.setSize(800, 600);
        // The example page path is relative to the working directory the tests run in.
        StormBase storm = Browser.show(window, "examples/html/index.html", "swing");
        try {
            for (int i = 0; i < 200 && !"done".equals(storm.getViewportState("main")); i++)
                Thread.sleep(50);
            DocView view = (DocView)window.getComponent(0);
            // the window is not shown: lay out the viewport's component and the scroll pane by hand
            SwingUtilities.invokeAndWait(() -> { window.doLayout(); view.doLayout(); });
            // Waits up to about ten seconds for the document height to exceed the 600-pixel
            // window, which shows that layout ran at the view's own width.
            for (int i = 0; i < 200 && view.cssLayout.getHeight() <= 600; i++)
                Thread.sleep(50);
            assertTrue(view.cssLayout.getHeight() > 600, "laid out at the view's width: " + view.cssLayout.getHeight());
            // Laying out the scroll pane's viewport gives the child controls their positions
            // before the checks below read them.
            SwingUtilities.invokeAndWait(view.getViewport()::doLayout);

            Component[] controls = view.panel.getComponents();
            // The expected values come from the example page's form fields; find takes the first
            // control of each class.
            JTextField name = find(controls, JTextField.class);
            assertEquals("Ada", name.getText());
            assertTrue(find(controls, JCheckBox.class).isSelected());
            assertEquals("green", find(controls, JComboBox.class).getSelectedItem());
            FormInputButton send = find(controls, FormInputButton.class);
            assertEquals("Send", send.getText());
            // The button's size must equal its preferred size, which is worked out from its label.
            assertEquals(send.getPreferredSize(), send.getSize(), "sized to its label in the page's font");
            // Every control must be visible and lie below y 0 and above the document's laid-out
            // height.
            for (Component c : controls)
                assertTrue(c.isVisible() && c.getY() > 0 && c.getY() < view.cssLayout.getHeight(), c.toString());

            DDocument doc = (DDocument)((ThePilot)storm.findViewportByName("main").getPilot()).getDocument();
            Rectangle table = new Rectangle();
            ((TheView)doc.getDefaultView()).findBoundingBox((DNode)doc.getElementById("table"), table);
            BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
            Graphics g = image.getGraphics();
            // printAll runs on the event thread and paints the view into the offscreen image.
            SwingUtilities.invokeAndWait(() -> view.printAll(g));
            assertTrue(table.height > 0 && table.y + table.height < 600, table.toString());
            table.translate(view.getViewport().getX(), view.getViewport().getY());
            // The box's top-left pixel must be the black border, and the pixel two steps up and
            // left must be the white page background.
            assertEquals(Color.black.getRGB(), image.getRGB(table.x, table.y), "table border at its box");
            assertEquals(Color.white.getRGB(), image.getRGB(table.x - 2, table.y - 2), "page background");
        } finally {
            storm.dispose();
        }
    }

    /**
     * Returns the first component of the type in array order, or throws NoSuchElementException if
     * there is none.
     */
    private static <T> T find(Component[] components, Class<T> type) {
        return type.cast(Arrays.stream(components).filter(type::isInstance).findFirst().orElseThrow());
    }

    @Test
    void disabledTextAreaCannotBeTypedInto(@TempDir Path dir) throws Exception {
        Path page = Files.writeString(dir.resolve("area.html"), "<form><textarea disabled>fixed</textarea><textarea>open</textarea></form>");
        JPanel window = new JPanel();
        window.setSize(400, 300);
        StormBase storm = Browser.show(window, page.toString(), "swing");
        try {
            for (int i = 0; i < 200 && !"done".equals(storm.getViewportState("main")); i++)
                Thread.sleep(50);
            DocView view = (DocView)window.getComponent(0);
            // Each FormTextArea holds its JTextArea among its viewport's components, and each area
            // is pulled out in the panel's order.
            JTextArea[] areas = Arrays.stream(view.panel.getComponents()).filter(FormTextArea.class::isInstance)
                .map(c -> find(((FormTextArea)c).getViewport().getComponents(), JTextArea.class)).toArray(JTextArea[]::new);
            // The test expects the panel's order to follow the document, so the disabled area
            // comes first.
            assertEquals(2, areas.length);
            assertFalse(areas[0].isEnabled(), areas[0].getText());
            assertTrue(areas[1].isEnabled(), areas[1].getText());
        } finally {
            storm.dispose();
        }
    }
}
