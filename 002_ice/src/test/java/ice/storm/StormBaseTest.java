package ice.storm;

import static org.junit.jupiter.api.Assertions.*;

import ice.examples.Browser;
import java.awt.Panel;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormBaseTest {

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
        storm = Browser.show(new Panel(), data.getPath());
        await(() -> "done".equals(storm.getViewportState("main")));
        Pilot pilot = storm.findViewportByName("main").getPilot();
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
}
