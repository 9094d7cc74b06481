/*
 * Loads each page from a temporary file into a StormBase viewport named "main" and waits for the
 * viewport state "done". It then takes the pilot's document and checks what the page's scripts did
 * to the DOM. Status-line property changes are collected during loading, so a test can check how
 * script errors are reported. dispose releases the StormBase after each test.
 */
package ice.scripters.js;

import static org.junit.jupiter.api.Assertions.*;

import ice.storm.StormBase;
import java.awt.Panel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

/** Pages in the html4 pilot: their scripts, document.write and onclick, checked through the DOM. */
class PageScriptTest {

    @TempDir
    Path dir;
    private StormBase storm;
    /**
     * Vector is a synchronized list, since status events may be added from loading threads while
     * the test reads the list.
     */
    private final List<Object> status = new Vector<>();

    @AfterEach
    void dispose() {
        if (storm != null) {
            storm.dispose();
        }
    }

    private Document load(String html) throws Exception {
        Path page = Files.writeString(dir.resolve("page.html"), html);
        storm = new StormBase();
        // The panel is registered under the name "main", which every later call uses to find the
        // viewport.
        storm.setContainer(new Panel(), "main");
        storm.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("statusLine")) {
                status.add(e.getNewValue());
            }
        }, null);
        storm.renderContent(page.toUri().toString(), null, "main");
        // Waits up to 200 times 50 ms (about 10 s). A page that never reaches "done" is not
        // reported here; the document assertions fail instead.
        for (int i = 0; i < 200 && !"done".equals(storm.getViewportState("main")); i++) {
            Thread.sleep(50);
        }
        return (Document) storm.findViewportByName("main").getPilot().getDocumentObject();
    }

    private static List<String> paragraphs(Document doc) {
        List<String> texts = new ArrayList<>();
        NodeList ps = doc.getElementsByTagName("p");
        for (int i = 0; i < ps.getLength(); i++) {
            texts.add(ps.item(i).getTextContent());
        }
        return texts;
    }

    @Test
    void scriptsRunInOrderAndWriteWhereTheyStand() throws Exception {
        Document doc = load("<html><body><p>first</p>"
            + "<script>var n = 1;</script>"
            + "<script>document.write('<p id=w>written ' + (n + 1) + '</p>');</script>"
            + "<p>last</p></body></html>");
        // The second script reads n from the first, so scripts share globals and run in page
        // order: n + 1 gives 2. The written paragraph lands between "first" and "last", where its
        // script stood.
        assertEquals(List.of("first", "written 2", "last"), paragraphs(doc));
        assertEquals("P", doc.getElementById("w").getTagName());
    }

    @Test
    void onclickAttributeRunsOnADispatchedClick() throws Exception {
        Document doc = load("<html><body><p id=t>before</p>"
            + "<button id=b onclick=\"document.getElementById('t').innerText = 'after ' + this.id\">go</button>"
            + "</body></html>");
        Element text = doc.getElementById("t");
        assertEquals("before", text.getTextContent());
        // The document is cast to the DOM Events DocumentEvent interface to create the event.
        Event click = ((org.w3c.dom.events.DocumentEvent) doc).createEvent("click");
        click.initEvent("click", true, true);
        ((EventTarget) doc.getElementById("b")).dispatchEvent(click);
        // Inside the onclick handler, this is the button, so the text becomes "after b".
        assertEquals("after b", text.getTextContent());
    }

    @Test
    void dispatchEventTellsWhetherTheDefaultWasCancelled() throws Exception {
        Document doc = load("<html><body><p id=plain>a</p><p id=stop onclick='event.preventDefault()'>b</p><p id=out></p>"
            + "<script>function fire(id) { var e = document.createEvent('click'); e.initEvent('click', true, true);"
            + " return document.getElementById(id).dispatchEvent(e); }"
            + "document.getElementById('out').innerText = fire('plain') + ' ' + fire('stop');</script></body></html>");
        // dispatchEvent returns true when no handler cancelled the event and false after
        // preventDefault, giving "true false".
        assertEquals("true false", doc.getElementById("out").getTextContent());
    }

    @Test
    void scriptErrorIsReportedAndThePageGoesOn() throws Exception {
        Document doc = load("<html><body><p>one</p><script>nosuch();</script>"
            + "<p>two</p><script>document.write('<p>three</p>');</script></body></html>");
        assertEquals(List.of("one", "two", "three"), paragraphs(doc));
        // The failed call produces exactly one status message, and that message names the missing
        // function. The scripts after it still run, so "three" is written.
        assertEquals(1, status.size());
        assertTrue(status.get(0).toString().contains("nosuch"), status.toString());
    }
}
