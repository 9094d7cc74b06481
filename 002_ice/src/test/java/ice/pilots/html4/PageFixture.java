package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ice.examples.Browser;
import ice.storm.StormBase;
import java.awt.Panel;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

/** A page loaded by the browser into a panel and laid out at a fixed width (the panel is not shown). */
final class PageFixture implements AutoCloseable {
    final StormBase storm;
    final DDocument doc;
    final TheView view;
    final CSSLayout layout;
    final Panel panel = new Panel();

    PageFixture(Path dir, String html, int width) throws Exception {
        File page = Files.writeString(dir.resolve("page.html"), html).toFile();
        panel.setSize(width, 300);
        storm = Browser.show(panel, page.getPath());
        // Waits up to 10 s for the main viewport to finish loading, then fails if it has not.
        for (int i = 0; i < 200 && !"done".equals(storm.getViewportState("main")); i++)
            Thread.sleep(50);
        assertEquals("done", storm.getViewportState("main"));
        ThePilot pilot = (ThePilot)storm.findViewportByName("main").getPilot();
        doc = (DDocument)pilot.getDocument();
        view = (TheView)doc.getDefaultView();
        // The layout is read from ThePilot's private cssLayout field, so renaming that field
        // breaks every fixture.
        Field field = ThePilot.class.getDeclaredField("cssLayout");
        field.setAccessible(true);
        layout = (CSSLayout)field.get(pilot);
        // Lays out at the panel's width under the layout's lock, as painting in the tests does
        // too.
        synchronized (layout.getLock()) {
            layout.layout(width, 300);
        }
    }

    DElement element(String id) {
        return (DElement)doc.getElementById(id);
    }

    /** The box of the element with id; for a float, the box it holds. */
    CSSBox box(String id) {
        CSSBox box = view.findBox(element(id));
        // A float's box wraps its content box, which is the one tests measure.
        return box instanceof FloatBox ? ((FloatBox)box).getContent() : box;
    }

    @Override
    public void close() {
        storm.dispose();
    }
}
