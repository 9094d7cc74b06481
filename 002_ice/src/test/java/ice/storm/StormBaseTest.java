package ice.storm;

import static org.junit.jupiter.api.Assertions.*;

import ice.examples.Browser;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class StormBaseTest {

    static {
        // AWT's own file dialog, whose fields a test can fill in, rather than the GTK one
        System.setProperty("sun.awt.disableGtkFileDialogs", "true");
    }

    @TempDir
    Path dir;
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

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    private String locationOfMain() {
        Viewport main = storm.findViewportByName("main");
        return main == null ? null : main.getLocation();
    }

    /** Shows file in the viewport "main" and returns that viewport once it is loaded. */
    private Viewport show(File file) throws InterruptedException {
        storm = Browser.show(new Panel(), file.getPath());
        await(() -> "done".equals(storm.getViewportState("main")));
        return storm.findViewportByName("main");
    }

    @Test
    void contentLoaderReadsTypeAndBytesOfAFile() throws IOException {
        File page = file("page.html", "<p>hi</p>");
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
        assertEquals("ice.pilots.notsupported.ThePilot", factory.findPilotInfo("application/x-unknown").getClassName());
        assertEquals("image/png", DynamicFactory.getContentTypeOfExtension("PNG"));
    }

    @Test
    void unknownFileReachesTheNotSupportedPilot() throws Exception {
        File data = file("data.xyz", "12345");
        Pilot pilot = show(data).getPilot();
        assertEquals("ice.pilots.notsupported.ThePilot", pilot.getClass().getName());
        assertEquals(data.toURI().toString(), locationOfMain());
    }

    @Test
    void historyGoesBackAndForwardAcrossTwoLoads() throws Exception {
        String first = file("first.xyz", "1").toURI().toString();
        String second = file("second.xyz", "2").toURI().toString();
        storm = new StormBase();
        storm.setContainer(new Panel(), "main");
        storm.renderContent(first, null, "main");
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
        Thread answer = new Thread(() -> answerFileDialog("data.xyz", saved.getPath()));
        answer.start();
        // a click on "Save content" opens the file dialog and waits for it
        component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0, 0, 50, 67, 1, false));
        answer.join();
        assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
    }

    // types path into the file dialog's field that offers file, once it shows, and confirms it
    private static void answerFileDialog(String file, String path) {
        try {
            for (int i = 0; i < 200; i++) {
                Thread.sleep(50);
                for (Window w : Window.getWindows()) {
                    TextField field = w instanceof FileDialog && w.isShowing() ? findField(w, file) : null;
                    if (field != null) {
                        EventQueue.invokeAndWait(() -> {
                            field.setText(path);
                            field.dispatchEvent(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, path));
                        });
                        return;
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static TextField findField(Container container, String text) {
        for (Component c : container.getComponents()) {
            if (c instanceof TextField && text.equals(((TextField) c).getText())) {
                return (TextField) c;
            }
            if (c instanceof Container) {
                TextField field = findField((Container) c, text);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    @Test
    void pdfPilotHandsTheDocumentUrlToTheViewer() throws Exception {
        File pdf = file("doc.pdf", "%PDF-1.4");
        Viewport main = show(pdf);
        assertEquals("ice.pilots.pdf.ThePilot", main.getPilot().getClass().getName());
        assertEquals(pdf.toURI().toString(), ((Label) main.getPilotComponent()).getText());
        assertEquals(pdf.toURI().toString(), main.getLocation());
    }
}
