/*
 * Checks the html4 DOM that the parser builds from markup. The static parse helper feeds a page's
 * UTF-8 bytes through Lex2 into a DOMBuilder over a fresh DDocument, and each test parses its own
 * page and inspects the tree. The tests cover element, attribute and text lookup, live node lists,
 * repair of malformed markup, an oversized script, multipart form encoding, refusal of nodes from
 * another document, textarea sizes, event phases, and checkbox state.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

class HtmlDomTest {

    /** The way ThePilot.parse feeds a page: Lex2 reading the bytes, DOMBuilder building the tree. */
    static DDocument parse(String html) throws Exception {
        DDocument doc = new DOM().createDDocument(true);
        Lex2 lex = new Lex2(new DOMBuilder(doc, null));
        // The charset name given here matches the one used to encode the string, so the parser
        // decodes exactly the characters the test wrote.
        lex.setInput(new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)), "UTF-8");
        lex.parse();
        return doc;
    }

    @Test
    void parsedPageHasElementsAttributesAndText() throws Exception {
        DDocument doc = parse("<html><head><title>Demo</title></head><body>"
            + "<p id=first class=intro>Hello <b>world</b></p><p>Second &amp; last</p>"
            + "<img src=\"a.png\" alt='A'><a href=\"next.html\" name=n>next</a></body></html>");
        assertEquals("Demo", doc.getTitle());
        NodeList ps = doc.getElementsByTagName("p");
        assertEquals(2, ps.getLength());
        Element first = (Element) ps.item(0);
        assertEquals("first", first.getAttribute("id"));
        assertEquals("intro", first.getAttribute("class"));
        assertEquals("Hello world", first.getTextContent());
        assertEquals("Second & last", ps.item(1).getTextContent());
        // The lookup uses "IMG" although the markup wrote "img", so this assertion requires
        // tag-name matching to ignore case.
        assertEquals("A", ((Element) doc.getElementsByTagName("IMG").item(0)).getAttribute("alt"));
        // Only the a element has an href and only one img exists, so each collection holds exactly
        // one node.
        assertEquals(1, doc.getLinks().getLength());
        assertEquals(1, doc.getImages().getLength());
        // The element found by id must be the same object as the first item of the tag list, not
        // an equal copy.
        assertEquals(first, doc.getElementById("first"));

        // the lists are live
        first.appendChild(doc.createElement("p"));
        assertEquals(3, ps.getLength());
    }

    @Test
    void malformedPageIsFixedUp() throws Exception {
        // The page has no html, head or body tags, misnested b and i, a td with no tr, an li with
        // no list, and a second body tag, so every assertion below checks a repair the builder
        // made.
        DDocument doc = parse("<title>T</title><p>one <b><i>x</b>y</i><p>two<table><td>cell</table>"
            + "<li>item<body id=main>");
        DElement html = doc.getDocumentDElement();
        assertEquals("HTML", html.getTagName());
        // A HEAD element is created as the html element's first child to hold the title.
        assertEquals("HEAD", html.getFirstDChild().getNodeName());
        assertEquals("T", doc.getTitle());
        DElement body = doc.getDBody();
        assertEquals("main", body.getAttribute("id"));         // a second body merges into the first
        assertEquals(2, doc.getElementsByTagName("p").getLength()); // p does not nest
        DNode td = (DNode) doc.getElementsByTagName("td").item(0);
        // The bare td gets a generated TR parent, and that TR gets a generated TBODY parent.
        assertEquals("TR", td.getParentDNode().getNodeName());
        assertEquals("TBODY", td.getParentDNode().getParentDNode().getNodeName());
        DElement li = (DElement) doc.getElementsByTagName("li").item(0);
        DElement list = (DElement) li.getParentDNode();
        assertEquals("UL", list.getTagName());
        // The UL was generated around the stray li, and getSynthetic reports this.
        assertTrue(list.getSynthetic());
        DNode b = (DNode) doc.getElementsByTagName("b").item(0);
        assertEquals("x", b.getTextContent());                  // </b> closes the open i as well
        // b.next is read directly as b's following sibling: the text "y" ends up after b, not
        // inside it.
        assertEquals("y", b.next.getTextContent());
        // The b element stays in the first paragraph; the second p does not take it.
        assertEquals(doc.getElementsByTagName("p").item(0), b.getParentDNode());
    }

    @Test
    void scriptLongerThanTheReadBufferKeepsTheRestOfThePage() throws Exception {
        // The script body holds 70000 characters. The test passes only if the paragraph after the
        // script is still parsed and found by id.
        DDocument doc = parse("<html><body><p>a</p><script>var s = '" + "x".repeat(70000) + "';</script>"
            + "<p id=after>b</p></body></html>");
        assertEquals("b", doc.getElementById("after").getTextContent());
    }

    @Test
    void multipartBodyHoldsALongTextPart() throws Exception {
        MultipartEncoder body = new MultipartEncoder();
        String text = "y".repeat(10000);
        body.appendData("note", text);
        body.appendData("name", "Ada");
        // ISO-8859-1 maps each byte to one char, so the string matches the encoded body byte for
        // byte.
        String sent = new String(body.readAllBytes(), StandardCharsets.ISO_8859_1);
        // Every part ends with CRLF and then the "--AaB03x" boundary line. The message argument
        // reports the body length if the long part is cut short.
        assertTrue(sent.contains("name=\"note\"\r\n\r\n" + text + "\r\n--AaB03x\r\n"), sent.length() + "");
        // The last part is followed by the closing boundary, which ends in "--" and a final CRLF.
        assertTrue(sent.endsWith("name=\"name\"\r\n\r\nAda\r\n--AaB03x--\r\n"));
    }

    @Test
    void nodeOfAnotherDocumentIsNotAppended() throws Exception {
        DElement p = (DElement) parse("<p id=p>old</p>").getElementById("p");
        DElement other = (DElement) parse("<b id=b>x</b>").getElementById("b");
        // appendChild returns null for an element parsed into a different document, and p keeps
        // only its own children.
        assertNull(p.appendChild(other));
        // setInnerText must return within five seconds, or the test fails instead of hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> p.setInnerText("new"));
        assertEquals("new", p.getTextContent());
        // After setInnerText, exactly one child remains: the new text node.
        assertNull(p.getFirstChild().getNextSibling());
    }

    @Test
    void textAreaWithoutNumericSizeHasTheDefaultSize() throws Exception {
        DDocument doc = parse("<form><textarea id=a></textarea><textarea id=b cols=x rows=5></textarea></form>");
        DTextAreaElement plain = (DTextAreaElement) doc.getElementById("a");
        DTextAreaElement odd = (DTextAreaElement) doc.getElementById("b");
        // Without a cols or rows attribute, the sizes fall back to 20 columns and 2 rows.
        assertEquals(20, plain.getCols());
        assertEquals(2, plain.getRows());
        // The non-numeric cols value "x" also falls back to 20, while the numeric rows=5 is kept.
        assertEquals(20, odd.getCols());
        assertEquals(5, odd.getRows());
    }

    @Test
    void eventReachesCaptureTargetAndBubbleListeners() throws Exception {
        DDocument doc = parse("<div id=outer><p><b id=target>x</b></p></div>");
        EventTarget outer = (EventTarget) doc.getElementById("outer");
        EventTarget target = (EventTarget) doc.getElementById("target");
        List<String> seen = new ArrayList<>();
        outer.addEventListener("click", e -> seen.add("capture " + e.getEventPhase()), true);
        outer.addEventListener("click", e -> seen.add("bubble " + e.getEventPhase()), false);
        target.addEventListener("click", e -> seen.add("target " + e.getEventPhase()
            + (e.getCurrentTarget() == target)), false);
        // This capture listener sits on the target itself. The expected list below leaves it out,
        // so it must not run when the event is dispatched at that target.
        target.addEventListener("click", e -> seen.add("own capture"), true);

        Event click = doc.createEvent("click");
        click.initEvent("click", true, true);
        target.dispatchEvent(click);
        // The phase numbers follow DOM Events: 1 is capturing, 2 is at the target, and 3 is
        // bubbling. currentTarget equals the target during phase 2.
        assertEquals(List.of("capture 1", "target 2true", "bubble 3"), seen);

        seen.clear();
        // The same event object is dispatched again. The stopping listener is added after outer's
        // first capture listener, so "capture 1" is still recorded, but nothing runs at the target
        // or while bubbling.
        outer.addEventListener("click", Event::stopPropagation, true);
        target.dispatchEvent(click);
        assertEquals(List.of("capture 1"), seen);
        assertNull(doc.getElementById("missing"));
    }

    @Test
    void uncheckedBoxLosesItsCheckedAttribute() throws Exception {
        DDocument doc = parse("<form><input type=checkbox id=c checked></form>");
        DInputElement box = (DInputElement) doc.getElementById("c");
        assertTrue(box.getChecked());
        box.setChecked(false);
        // Unchecking removes the checked attribute instead of only clearing a flag.
        assertNull(box.getAttribute("checked"));
        // A shallow clone copies the now-missing attribute, so it comes out unchecked.
        assertTrue(!((DInputElement) box.cloneNode(false)).getChecked());
    }
}
