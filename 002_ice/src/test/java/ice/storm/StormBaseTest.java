/*
 * Exercises the storm core: content loading, the type-to-pilot registry, the SlotHash table,
 * viewport history, parsing of scripter entries, and the image, not-supported, PDF, applet, JMF
 * and DOM-viewer pilots. Most tests write files into the temp dir, show them through Browser.show,
 * and poll with await until a viewport reports "done" or a given location. @AfterEach disposes
 * whatever StormBase the test left in the storm field. Tests whose embedded objects are made only
 * on layout run in a visible Frame through showInFrame, and the save test answers AWT's file
 * dialog from a second thread.
 */
package ice.storm;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.media.ui.DefaultControlPanel;
import ice.examples.Browser;
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.imageio.ImageIO;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import java.io.ByteArrayInputStream;
import java.util.Hashtable;

class StormBaseTest {

    static {
        // AWT's own file dialog, whose fields a test can fill in, rather than the GTK one
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
    }

    @TempDir
    Path dir;
    /**
     * Set by each test that creates a StormBase, so that dispose can release it even when an
     * assertion fails.
     */
    private StormBase storm;

    @AfterEach
    void dispose() {
        if (storm != null) {
            storm.dispose();
        }
    }

    private File file(String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    /**
     * Polls up to 200 times at 50 ms, about ten seconds, and then checks once more, so a condition
     * still false fails with "timed out".
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    private String locationOfMain() {
        Viewport main = storm.findViewportByName("main");
        // Gives null until the viewport exists, so await conditions can call it before loading
        // starts.
        return main == null ? null : main.getLocation();
    }

    /** Shows file in the viewport "main" and returns that viewport once it is loaded. */
    private Viewport show(File file) throws InterruptedException {
        // Browser.show returns before the file is loaded, which is why the state is awaited.
        storm = Browser.show(new Panel(), file.getPath());
        await(() -> "done".equals(storm.getViewportState("main")));
        return storm.findViewportByName("main");
    }

    @Test
    void contentLoaderReadsTypeAndBytesOfAFile() throws IOException {
        File page = file("page.html", "<p>hi</p>");
        // The content type "text/html" is expected from a file whose name ends in .html.
        ContentLoader loader = new ContentLoader(page.toURI().toURL(), null);
        assertEquals("text/html", loader.getContentType());
        try (InputStream in = loader.getInputStream()) {
            assertEquals("<p>hi</p>", new String(in.readAllBytes()));
        }
    }

    @Test
    void registryMapsTypesToPilots() {
        DynamicFactory factory = new DynamicFactory();
        assertEquals("ice.pilots.html4.ThePilot", factory.findPilotInfo("text/html").getClassName());
        assertEquals("ice.pilots.image.ThePilot", factory.findPilotInfo("image/png").getClassName());
        // An unknown type falls back to the not-supported pilot rather than failing.
        assertEquals("ice.pilots.notsupported.ThePilot", factory.findPilotInfo("application/x-unknown").getClassName());
        // The extension lookup ignores case, since "PNG" maps like "png".
        assertEquals("image/png", DynamicFactory.getContentTypeOfExtension("PNG"));
    }

    @Test
    @Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void slotsAddedAndDeletedOneAtATimeKeepTheirTableUsable() {
        // Adding and deleting 1000 names one at a time must finish within the 20-second timeout,
        // which runs on a separate thread so a hang fails the test.
        SlotHash slots = new SlotHash();
        for (int i = 0; i < 1000; i++) {
            slots.setNamedSlot("s" + i, "v");
            slots.deleteNamedSlot("s" + i);
        }
        assertFalse(slots.hasNamedSlot("s0"));
    }

    @Test
    void indexedSlotIsNotTheNamedSlotOfTheSameHash() {
        SlotHash slots = new SlotHash();
        slots.setNamedSlot("a", "named");
        // The int key equals the hash of "a", yet the indexed slot must not replace the named slot
        // "a".
        slots.setIndexedSlot("a".hashCode(), "indexed");
        assertEquals("named", slots.getNamedSlot("a"));
    }

    @Test
    void unknownFileReachesTheNotSupportedPilot() throws Exception {
        File data = file("data.xyz", "12345");
        Pilot pilot = show(data).getPilot();
        assertEquals("ice.pilots.notsupported.ThePilot", pilot.getClass().getName());
        // The location reported is the file's URI string.
        assertEquals(data.toURI().toString(), locationOfMain());
    }

    @Test
    void historyGoesBackAndForwardAcrossTwoLoads() throws Exception {
        String first = file("first.xyz", "1").toURI().toString();
        String second = file("second.xyz", "2").toURI().toString();
        // No callback is set here, so the Panel given to setContainer serves as the main
        // viewport's container.
        storm = new StormBase();
        storm.setContainer(new Panel(), "main");
        storm.renderContent(first, null, "main");
        // renderContent returns before loading, so each step waits for the location to change
        // before checking history.
        await(() -> first.equals(locationOfMain()));
        assertFalse(storm.canGoBack("main"));
        storm.renderContent(second, null, "main");
        await(() -> second.equals(locationOfMain()));
        assertTrue(storm.canGoBack("main"));
        storm.goBack("main");
        await(() -> first.equals(locationOfMain()));
        assertTrue(storm.canGoForward("main"));
        storm.goForward("main");
        await(() -> second.equals(locationOfMain()));
        assertFalse(storm.canGoForward("main"));
    }

    @Test
    void imagePilotShowsAPngAtItsSizeAndTwiceThatAtZoomTwo() throws Exception {
        File png = dir.resolve("box.png").toFile();
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        LPilot pilot = (LPilot) show(png).getPilot();
        assertEquals("ice.pilots.image.ThePilot", pilot.getClass().getName());
        await(() -> pilot.getWidth() == 30 && pilot.getHeight() == 20);
        // A zoom value of 512 is expected to double the 30 by 20 image to 60 by 40.
        pilot.setZoom(512);
        assertEquals(60, pilot.getWidth());
        assertEquals(40, pilot.getHeight());
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void saveContentOfTheNotSupportedPilotWritesTheLoadedBytes() throws Exception {
        byte[] bytes = { 0, 1, 2, (byte) 0xff, 'x' };
        File data = Files.write(dir.resolve("data.xyz"), bytes).toFile();
        File saved = dir.resolve("saved.xyz").toFile();
        Component component = show(data).getPilotComponent();
        // The click blocks until the dialog closes, so the dialog has to be answered from another
        // thread, started before the click.
        Thread answer = new Thread(() -> answerFileDialog("data.xyz", saved.getPath()));
        answer.start();
        // a click on "Save content" opens the file dialog and waits for it
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0, 0, 50, 67, 1, false));
        answer.join();
        // The saved file must hold the loaded bytes exactly, including the 0 and 0xff bytes.
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
    }

    // types path into the file dialog's field that offers file, once it shows, and confirms it
    private static void answerFileDialog(String file, String path) {
        try {
            // Polls about ten seconds for a shown FileDialog; if none appears it returns quietly,
            // and the read of the saved file then fails the test.
            for (int i = 0; i < 200; i++) {
                Thread.sleep(50);
                for (Window w : Window.getWindows()) {
                    // The dialog's file field is the TextField already holding the loaded file's
                    // name.
                    TextField field = w instanceof FileDialog && w.isShowing() ? find(w, TextField.class, f -> file.equals(f.getText())) : null;
                    if (field != null) {
                        // The text is set and the action fired on the event thread, the way a
                        // typed Enter would confirm the dialog.
                        EventQueue.invokeAndWait(() -> {
                            field.setText(path);
                            field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, path));
                        });
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Checked exceptions are wrapped because the thread's Runnable cannot throw them.
            throw new RuntimeException(e);
        }
    }

    // the first component of type in container that passes test, searching depth first
    private static <T> T find(Container container, Class<T> type, Predicate<T> test) {
        // Each component is tested before its children are searched, so an outer match wins over
        // one nested inside it.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void pdfPilotShowsTheDocumentsPage() throws Exception {
        File pdf = dir.resolve("doc.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(200, 100));
            doc.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                content.setNonStrokingColor(Color.red);
                content.addRect(10, 10, 50, 30);
                content.fill();
            }
            doc.save(pdf);
        }
        Viewport main = show(pdf);
        assertEquals("ice.pilots.pdf.ThePilot", main.getPilot().getClass().getName());
        assertEquals(pdf.toURI().toString(), main.getLocation());
        Component pages = ((Container) main.getPilotComponent()).getComponent(0);
        // The page's preferred size of 200 by 100 matches the 200 by 100 page rectangle.
        assertEquals(new java.awt.Dimension(200, 100), pages.getPreferredSize());
        BufferedImage shown = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        pages.paint(shown.getGraphics());
        // PDF y runs upwards: the rectangle is at the bottom left
        assertEquals(Color.red.getRGB(), shown.getRGB(30, 75));
        assertEquals(Color.white.getRGB(), shown.getRGB(150, 20));
    }
    /** A tiny applet that counts down as init and start run. */
    public static class TinyApplet extends Applet {
        /**
         * Reaches zero only once init and then start have each counted down once.
         */
        static final CountDownLatch RUN = new CountDownLatch(2);

        public void init() {
            RUN.countDown();
        }

        public void start() {
            // start counts down only when init has already brought the count to 1, so a start
            // before init leaves the latch open.
            if (RUN.getCount() == 1) {
                RUN.countDown();
            }
        }
    }

    @Test
    void appletPilotInitsAndStartsTheAppletOfAPage() throws Throwable {
        // The code attribute names the nested class by its binary name with a $.
        showInFrame(file("applet.html", "<p>applet: <applet code='ice/storm/StormBaseTest$TinyApplet.class' width=50 height=40></applet>"),
            () -> assertTrue(TinyApplet.RUN.await(10, TimeUnit.SECONDS), "applet runs"));
    }

    /** An applet of an OBJECT element. */
    public static class ObjectApplet extends Applet {
        static final CountDownLatch INIT = new CountDownLatch(1);

        public void init() {
            INIT.countDown();
        }
    }

    @Test
    void appletPilotInitsTheAppletOfAnObject() throws Throwable {
        // The classid takes the form java: followed by the applet's class name.
        showInFrame(file("object.html", "<p>object: <object classid='java:ice.storm.StormBaseTest$ObjectApplet.class' width=50 height=40></object>"),
            () -> assertTrue(ObjectApplet.INIT.await(10, TimeUnit.SECONDS), "applet runs"));
    }

    @Test
    void jmfPilotShowsAnAviWithItsControlPanel() throws Throwable {
        // Each 64 by 48 frame takes 3 bytes per pixel, 9216 bytes. The movi list holds its 4-byte
        // tag plus 4 chunks of 8 header bytes and 9216 data bytes, 36900 bytes in all.
        int w = 64, h = 48, frames = 4, size = w * h * 3, movi = 4 + frames * (8 + size);
        // The buffer holds the headers written below, the movi list, an 8-byte idx1 header and 16
        // bytes per index entry.
        ByteBuffer b = ByteBuffer.allocate(220 + movi + 8 + 16 * frames).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("AVI LIST".getBytes()).putInt(192).put("hdrlavih".getBytes())
            .putInt(56).putInt(100000).putInt(size * 10).putInt(0).putInt(0x10).putInt(frames).putInt(0).putInt(1)
            .putInt(size).putInt(w).putInt(h).put(new byte[16]).put("LIST".getBytes()).putInt(116).put("strlstrh".getBytes())
            .putInt(56).put("vidsDIB ".getBytes()).putInt(0).putInt(0).putInt(0).putInt(1).putInt(10).putInt(0)
            .putInt(frames).putInt(size).putInt(-1).putInt(0).putShort((short) 0).putShort((short) 0)
            .putShort((short) w).putShort((short) h).put("strf".getBytes()).putInt(40).putInt(40).putInt(w).putInt(h)
            .putShort((short) 1).putShort((short) 24).putInt(0).putInt(size).put(new byte[16])
            .put("LIST".getBytes()).putInt(movi).put("movi".getBytes());
        for (int i = 0; i < frames; i++) {
            b.put("00db".getBytes()).putInt(size).put(new byte[size]);
        }
        b.put("idx1".getBytes()).putInt(16 * frames);
        for (int i = 0; i < frames; i++) {
            // Frame i's chunk starts 4 + i * 9224 bytes past the start of the movi tag, so frame 1
            // starts at 9228, matching where the loop above wrote it.
            b.put("00db".getBytes()).putInt(0x10).putInt(4 + i * (8 + size)).putInt(size);
        }
        showInFrame(Files.write(dir.resolve("clip.avi"), b.array()).toFile(), () -> {
            await(() -> "done".equals(storm.getViewportState("main")));
            Viewport main = storm.findViewportByName("main");
            assertEquals("ice.pilots.jmf.ThePilot", main.getPilot().getClass().getName());
            Container pilot = (Container) main.getPilotComponent();
            // Waits until the pilot holds two components, then expects a displayable control panel
            // among them and a centre component sized to the clip's 64 by 48 frames.
            await(() -> pilot.getComponentCount() == 2);
            assertNotNull(find(pilot, DefaultControlPanel.class, p -> p.isDisplayable()), "the control panel is shown");
            assertEquals(new Dimension(w, h), ((BorderLayout) pilot.getLayout()).getLayoutComponent(BorderLayout.CENTER).getPreferredSize());
        });
    }

    // shows the page in a frame, since it lays out, and so makes its embedded objects, once its view is shown
    private void showInFrame(File page, Executable check) throws Throwable {
        // The frame is disposed in finally even if the check fails, while storm is left to
        // @AfterEach.
        Frame frame = new Frame();
        try {
            Panel panel = new Panel();
            frame.add(panel);
            frame.setSize(400, 300);
            frame.setVisible(true);
            storm = Browser.show(panel, page.getPath());
            check.execute();
        } finally {
            frame.dispose();
        }
    }
    @Test
    void domUrlOpensTheDomViewerOnThatViewportsTree() throws Exception {
        storm = new StormBase();
        // each viewport in a container of its own
        storm.setCallback(new StormCallback() {
            public void init(StormBase base) {
            }

            public Container createTopLevelContainer(Viewport viewport) {
                return new Panel();
            }

            public void disposeTopLevelContainer(Viewport viewport) {
            }
        });
        storm.renderContent(file("page.html", "<p>hi <b>there</b>").toURI().toString(), null, "main");
        await(() -> "done".equals(storm.getViewportState("main")));
        // The URL dom:main opens the DOM viewer for the tree of the viewport "main", in a viewport
        // named "dom".
        storm.renderContent("dom:main", null, "dom");
        await(() -> "done".equals(storm.getViewportState("dom")));
        Viewport dom = storm.findViewportByName("dom");
        assertEquals("ice.pilots.domviewer.JavaPilot", dom.getPilot().getClass().getName());
        TreeModel tree = find((Container) dom.getPilotComponent(), JTree.class, t -> true).getModel();
        Object html = tree.getChild(tree.getRoot(), 0);
        Object p = tree.getChild(tree.getChild(html, 0), 0);
        // P is expected as the first child of HTML's first child, and B as P's second child, after
        // the text "hi ".
        assertEquals("[*] HTML P B", html + " " + p + " " + tree.getChild(p, 1));
    }

    @Test
    void scripterWithoutAliasesTakesNoOtherScriptersNames() throws IOException {
        StormPropertiesLoader loader = new StormPropertiesLoader();
        // Two entries are written, each separated from the next by a blank line, with its fields
        // on lines that end in a backslash; only A has an aliases line.
        String registry = "scripter:\nname=A\\\nclassname=a.A\\\naliases=one,two\n\n"
            + "scripter:\nname=B\\\nclassname=b.B\n";
        loader.loadProperties(new ByteArrayInputStream(registry.getBytes()), null, new Hashtable());
        // Only A is expected as a loaded info, and it must keep exactly the aliases one and two.
        assertEquals(1, loader.scripterInfos.size());
        ScripterInfo a = (ScripterInfo)loader.scripterInfos.elementAt(0);
        assertEquals("A", a.name);
        assertArrayEquals(new String[] {"one", "two"}, a.aliases);
    }
}
