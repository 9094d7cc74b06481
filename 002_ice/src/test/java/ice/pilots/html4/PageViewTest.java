/*
 * Loads whole pages through a PageFixture, which holds the document, storm, view, layout and AWT
 * panel the tests read. It checks that painted pixels fall inside the boxes that findBoundingBox
 * reports, and that synthetic mouse clicks follow links and submit forms. The form tests run a
 * local HttpServer on a free loopback port. Its handler pushes each request body into a blocking
 * queue, so the test thread waits on the queue for the post. close releases the page and the
 * server after each test.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Pages in the AWT view (H8): painted where the layout puts their boxes; link, back and form submission. */
class PageViewTest {
    /**
     * This is a fresh directory for each test. Pages and images are written here, and relative src
     * and href values resolve to files in it.
     */
    @TempDir
    Path dir;
    private PageFixture page;
    private HttpServer server;

    @AfterEach
    void close() {
        // Not every test starts a server, so each resource is released only if it was created.
        // stop(0) does not wait for exchanges still in progress.
        if (page != null) page.close();
        if (server != null) server.stop(0);
    }

    private Rectangle bounds(String id) {
        Rectangle r = new Rectangle();
        // findBoundingBox writes the box into the rectangle passed in.
        page.view.findBoundingBox(page.element(id), r);
        return r;
    }

    private BufferedImage paint(int width) {
        // The image is as tall as the laid-out page, so every box fits; the width is the caller's.
        BufferedImage image = new BufferedImage(width, page.layout.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        // TYPE_INT_RGB pixels start at zero, which is black. Filling white first means unpainted
        // pixels cannot look like painted ones.
        g.setColor(Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setClip(0, 0, image.getWidth(), image.getHeight());
        // Painting holds the layout's own lock, because the image keeps loading on other threads
        // while the test paints.
        synchronized (page.layout.getLock()) {
            page.layout.paint(g);
        }
        g.dispose();
        return image;
    }

    @Test
    void tableAndImageArePaintedInTheirBoxes() throws Exception {
        // A 40 by 30 solid green PNG, which the page loads by the relative name green.png.
        BufferedImage green = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics g = green.getGraphics();
        g.setColor(Color.green);
        g.fillRect(0, 0, 40, 30);
        ImageIO.write(green, "png", dir.resolve("green.png").toFile());
        page = new PageFixture(dir, "<html><head><style>table { border: 3px solid red }</style></head>"
            + "<body><h1>Title</h1><p>Some text.</p><table id=t><tr><td>a</td><td>bbbbbb</td></tr><tr><td>c</td><td>d</td></tr></table>"
            + "<p>An image: <img id=i src='green.png' width=40 height=30></p></body></html>", 400);
        Rectangle t = bounds("t"), i = bounds("i");
        // The table box must be wider and taller than its two 3-pixel borders, and the image box
        // must start below the table box.
        assertTrue(t.width > 6 && t.height > 6 && i.y > t.y + t.height, t + " " + i);
        assertEquals(40, i.width);
        BufferedImage image = paint(400);
        // The image arrives asynchronously, so the page is repainted up to 100 times, 50 ms apart,
        // until the pixel at the image's center, offset (20, 15), turns green.
        for (int n = 0; n < 100 && image.getRGB(i.x + 20, i.y + 15) != Color.green.getRGB(); n++) {
            Thread.sleep(50);
            image = paint(400);
        }
        int red = Color.red.getRGB();
        // Both corners inside the box are red, and the pixels just outside are not, so the border
        // edges match the box edges. For a box at (8, 60) sized 100 by 50, pixels (8, 60) and
        // (107, 109) are red, while (8, 59) and (108, 110) are not.
        assertEquals(red, image.getRGB(t.x, t.y), "table border at its box's corner");
        assertEquals(red, image.getRGB(t.x + t.width - 1, t.y + t.height - 1));
        assertNotEquals(red, image.getRGB(t.x, t.y - 1));
        assertNotEquals(red, image.getRGB(t.x + t.width, t.y + t.height));
        int in = Color.green.getRGB();
        // The image fills exactly 40 by 30 pixels from the box origin: (x+39, y+29) is green,
        // while (x-1, y) and (x+40, y+29) are not.
        assertEquals(in, image.getRGB(i.x, i.y), "image at its box");
        assertEquals(in, image.getRGB(i.x + 39, i.y + 29));
        assertNotEquals(in, image.getRGB(i.x - 1, i.y));
        assertNotEquals(in, image.getRGB(i.x + 40, i.y + 29));
    }

    /** The page's drawing panel: the first child of the view in the fixture's panel. */
    private Component docPanel() {
        return ((Container)page.panel.getComponent(0)).getComponent(0);
    }

    /** Moves the mouse onto the element's box in the view, presses and releases it. */
    private void click(String id) {
        Rectangle r = bounds(id);
        Component target = docPanel();
        // The point is two pixels in from the box's left edge and at its vertical middle, so it
        // lies inside even a thin box such as a line of link text.
        int x = r.x + 2, y = r.y + r.height / 2;
        // The three events are dispatched straight to the component in order. The move carries no
        // modifiers; the press and release carry button 1 down and a click count of 1.
        for (int kind : new int[] {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
            target.dispatchEvent(new MouseEvent(target, kind, System.currentTimeMillis(),
                kind == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
    }

    private void waitForLocation(String name) throws Exception {
        ThePilot pilot = (ThePilot)page.storm.findViewportByName("main").getPilot();
        // Polls up to 200 times, 50 ms apart (about 10 s), until the URL ends with the name.
        // Adding "" turns a null URL into "null" instead of throwing.
        for (int n = 0; n < 200 && !(pilot.getCurrentLocationURL() + "").endsWith(name); n++)
            Thread.sleep(50);
        assertTrue((pilot.getCurrentLocationURL() + "").endsWith(name), pilot.getCurrentLocationURL() + "");
        // After the URL matches, the loop also waits for the viewport state "done" but does not
        // assert it; later document checks fail if loading never finishes.
        for (int n = 0; n < 200 && !"done".equals(page.storm.getViewportState("main")); n++)
            Thread.sleep(50);
    }

    @Test
    void linkLoadsTheNextPageAndBackReturns() throws Exception {
        java.nio.file.Files.writeString(dir.resolve("next.html"), "<html><body><p id=n>next</p></body></html>");
        page = new PageFixture(dir, "<html><body><p>first <a id=a href='next.html'>next page</a></p></body></html>", 400);
        click("a");
        waitForLocation("next.html");
        assertEquals("next", page.doc.getElementById("n").getTextContent());
        // page.doc is read again after each navigation, and the assertions expect it to hold
        // whichever page is shown now.
        assertTrue(page.storm.canGoBack("main"));
        page.storm.goBack("main");
        // The first page was loaded as page.html, so going back must end at that URL.
        waitForLocation("page.html");
        assertNotNull(page.doc.getElementById("a"));
        assertNull(page.doc.getElementById("n"));
    }

    @Test
    void submitButtonPostsTheFormFields() throws Exception {
        BlockingQueue<String> posts = new ArrayBlockingQueue<>(4);
        // Port 0 lets the system pick a free loopback port, which the form action then reads from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/submit", exchange -> {
            // The method and the raw body are queued as one string, so a single assertion checks
            // both.
            posts.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            byte[] body = "<html><body><p id=r>received</p></body></html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        page = new PageFixture(dir, "<html><body><form method=post action='http://127.0.0.1:" + server.getAddress().getPort() + "/submit'>"
            + "<p><input type=text name=name value='Ada L'> <input type=checkbox name=news value=yes checked>"
            + " <input type=checkbox name=spam value=yes> <select name=colour><option>red<option selected>green</select>"
            + " <input id=s name=go type=submit value=Send></p></form></body></html>", 400);
        click("s");
        // The expected body shows these rules: the space in the text value becomes '+', the
        // unchecked box is left out, the select sends the text of its selected option because no
        // value is given, and the clicked button adds go=Send. poll returns null after 10 s
        // without a post.
        assertEquals("POST name=Ada+L&news=yes&colour=green&go=Send", posts.poll(10, TimeUnit.SECONDS));
        waitForLocation("/submit");
        // The server's reply replaces the page, so its paragraph is found in page.doc.
        assertEquals("received", page.doc.getElementById("r").getTextContent());
    }

    @Test
    void fileFieldPostsTheFileItNames() throws Exception {
        Path file = java.nio.file.Files.writeString(dir.resolve("notes.txt"), "file content 42");
        BlockingQueue<String> posts = new ArrayBlockingQueue<>(4);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/up", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
            // Length -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        page = new PageFixture(dir, "<html><body><form method=post action='http://127.0.0.1:" + server.getAddress().getPort() + "/up'>"
            + "<p><input id=f type=file name=doc> <input id=s type=submit value=Send></p></form></body></html>", 400);
        // The value is set on the AWT event thread and invokeAndWait returns only afterwards, so
        // the field holds the path before the click.
        java.awt.EventQueue.invokeAndWait(() -> ((DInputElement)page.element("f")).setValue(file.toString())); // as typed in the field
        click("s");
        String sent = posts.poll(10, TimeUnit.SECONDS);
        // The file part names the full path as given, is typed application/octet-stream, and
        // carries the file's bytes followed by CRLF.
        assertTrue(sent.contains("name=\"doc\"; filename=\"" + file + "\"\r\nContent-Type: application/octet-stream\r\n\r\nfile content 42\r\n"), sent);
    }
}
