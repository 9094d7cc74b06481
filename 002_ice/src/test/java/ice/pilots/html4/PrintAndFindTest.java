/*
 * Loads pages through PageFixture and drives the main pilot's StormPrinter page by page into white
 * images, checking which text colour lands on each page. It also checks that a frameset page
 * yields no printer. Finally it walks Search.find and findNext, reading each match from the
 * selection that the fixture's layout holds.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.StormPrinter;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Printing a page through its StormPrinter, and finding text in it (H9). */
class PrintAndFindTest {
    @TempDir
    Path dir;

    private static ThePilot pilot(PageFixture page) {
        return (ThePilot)page.storm.findViewportByName("main").getPilot();
    }

    /**
     * Compares whole RGB values, so only pixels exactly in the given colour count.
     */
    private static boolean has(BufferedImage image, Color color) {
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if (image.getRGB(x, y) == color.getRGB()) return true;
        return false;
    }

    @Test
    void twoPageDocumentPrintsTwoPagesEachWithItsOwnText() throws Exception {
        try (PageFixture page = new PageFixture(dir, "<html><body style='margin:0'>"
                + "<div style='height:150px;color:red'>first page</div>"
                + "<div style='height:150px;color:blue'>second page</div></body></html>", 400)) {
            StormPrinter printer = pilot(page).createPrinter();
            // The body margin is 0, so the first div covers 0 to 150 and the second 150 to 300.
            // The second starts inside the first 220-pixel page, yet its text is expected only on
            // page 2.
            printer.setPageSize(400, 220);
            List<BufferedImage> pages = new ArrayList<>();
            // layoutNextPage returns false once no page is left. Each page gets a fresh image
            // filled white before printing, so a colour found on it came from that page alone.
            while (printer.layoutNextPage()) {
                BufferedImage image = new BufferedImage(400, 220, BufferedImage.TYPE_INT_RGB);
                Graphics g = image.getGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, 400, 220);
                printer.printPage(g);
                g.dispose();
                pages.add(image);
            }
            printer.dispose();
            assertEquals(2, pages.size());
            assertTrue(has(pages.get(0), Color.red) && !has(pages.get(0), Color.blue), "page 1: the first text only");
            assertTrue(has(pages.get(1), Color.blue) && !has(pages.get(1), Color.red), "page 2: the second text only");
        }
    }

    @Test
    void framesetPageGivesNoPrinter() throws Exception {
        Files.writeString(dir.resolve("a.html"), "<html><body>a</body></html>");
        try (PageFixture page = new PageFixture(dir, "<html><frameset cols='50%,50%'>"
                + "<frame src='a.html'><frame src='a.html'></frameset></html>", 400)) {
            assertNull(pilot(page).createPrinter());
        }
    }

    @Test
    void findLocatesEveryMatchInOrder() throws Exception {
        try (PageFixture page = new PageFixture(dir, "<html><head><title>cat</title></head><body>"
                + "<p id=a>a cat and a cat</p><p id=b>no dog</p><p>the <b id=c>cat</b></p></body></html>", 400)) {
            Search search = pilot(page).getSearch();
            List<String> found = new ArrayList<>();
            // find starts a search and findNext continues it; each successful step leaves the
            // match in page.layout.selection.
            for (boolean more = search.find("cat"); more; more = search.findNext()) {
                DRange match = page.layout.selection;
                assertEquals("cat", match.toString());
                // The match starts in a text node whose parent element carries the id. In "a cat
                // and a cat" the matches start at offsets 2 and 12, and the bold element's text
                // starts with cat at 0.
                found.add(((DElement)match.startContainer.parent).getAttribute("id") + ":" + match.startOffset);
            }
            assertEquals(List.of("a:2", "a:12", "c:0"), found, "the title has no box and is not searched");
            // A fresh find for a word that is not on the page returns false.
            assertFalse(search.find("bird"));
        }
    }
}
