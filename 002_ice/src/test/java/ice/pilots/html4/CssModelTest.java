/*
 * Parses CSS text with CSSBuilder into a DStyleSheet made by DOM.createDStyleSheet, then checks
 * what the parser produced: rule order and selector text, nested media rules, resilience to odd
 * input, self-import, specificity, selector matching against a parsed document, and the user-agent
 * sheet. The sheet helper is the entry point the other tests share.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

class CssModelTest {

    static DStyleSheet sheet(String css) throws Exception {
        DStyleSheet sheet = new DOM().createDStyleSheet(2, null, null, null);
        new CSSBuilder().build(sheet, new StringReader(css), null);
        return sheet;
    }

    /**
     * A selector group becomes one rule per selector and #first is written back as [id=first], as
     * the expected lists show. The comment is skipped, and a:visited yields no rule of its own.
     */
    private static final String CSS = "p { color: red }\n"
        + ".intro, #first { color: blue }\n"
        + "div p { color: green }\n"
        + "/* comment */ a[href] { color: black }\n"
        + "@media print { b { color: gray } }\n"
        + "ul > li + li { color: white }\n"
        + "li:first-child, a:hover, a:visited { color: olive }\n";

    @Test
    void sheetParsesIntoRules() throws Exception {
        CSSRuleList rules = sheet(CSS).getCssRules();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rules.getLength(); i++) {
            DCSSRule rule = (DCSSRule) rules.item(i);
            texts.add(rule.getType() == CSSRule.STYLE_RULE ? rule.getSelectorText() : "@" + rule.getMedia().getMediaText());
        }
        assertEquals(List.of("p", ".intro", "[id=first]", "div p", "a[href]", "@print", "ul > li + li",
                             "li:first-child", "a:hover"), texts);
        // Index 5 is the @media rule, which holds its own nested rule list.
        DCSSRule media = (DCSSRule) rules.item(5);
        assertEquals("b", ((DCSSRule) media.getCssRules().item(0)).getSelectorText());
        // p's rule has a single declaration.
        assertEquals(1, ((DCSSRule) rules.item(0)).getStyle().getLength());
    }

    @Test
    void apostropheInStringAndBareFontFaceKeepLaterRules() throws Exception {
        // A quote mark inside a string and an @font-face block must not swallow the rules after
        // them, so the last rule is still p.
        CSSRuleList rules = sheet("q { content: \"it's\" } @font-face{font-family:x} p { color: red }").getCssRules();
        assertEquals("q", ((DCSSRule) rules.item(0)).getSelectorText());
        assertEquals("p", ((DCSSRule) rules.item(rules.getLength() - 1)).getSelectorText());
    }

    @Test
    void sheetImportingItselfLoadsOnce(@TempDir Path dir) throws Exception {
        Path css = dir.resolve("self.css");
        Files.writeString(css, "@import url(self.css); p { color: red }");
        DStyleSheet sheet = new DOM().createDStyleSheet(2, null, null, null);
        // The sheet imports itself through a file url resolved against its own location.
        new CSSBuilder().build(sheet, css.toUri().toURL());
        // The p rule sits at index 1, after a single import entry, so the import was not expanded
        // again and again.
        assertEquals("p", ((DCSSRule) sheet.getCssRules().item(1)).getSelectorText());
    }

    @Test
    void specificityOrdersSelectors() throws Exception {
        CSSRuleList rules = sheet(CSS).getCssRules();
        // The values follow the rule order: elements count 1, classes, attributes and
        // pseudo-classes 10, ids 100. -1 skips the media rule, which has no selector.
        int[] expected = {1, 10, 100, 2, 11, -1, 3, 11, 11};
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] >= 0) {
                assertEquals(expected[i], ((DCSSRule) rules.item(i)).selector.specificity, rules.item(i).getCssText());
            }
        }
        // A rule for a:hover carries the HOVER pseudo flag.
        assertEquals(Selector.HOVER, ((DCSSRule) rules.item(8)).selector.pseudoFlags);
    }

    @Test
    void selectorsMatchTheirElements() throws Exception {
        // The li elements are not closed; the parser must close each one before the next.
        DDocument doc = HtmlDomTest.parse("<div><p id=first class=intro>a</p><p id=p2>b <a id=a1 href=x>l</a>"
            + "<a id=a2 name=y>m</a></p></div><p id=p3>c</p><ul><li id=l1>1<li id=l2>2<li id=l3>3</ul>");
        assertEquals("first p2 p3", matches(doc, "p"));
        assertEquals("first p2", matches(doc, "div p"));
        assertEquals("first", matches(doc, ".intro"));
        assertEquals("first", matches(doc, "#first"));
        assertEquals("a1", matches(doc, "a[href]"));
        assertEquals("a2", matches(doc, "[name=y]"));
        // l2 and l3 each follow another li inside the ul.
        assertEquals("l2 l3", matches(doc, "ul > li + li"));
        assertEquals("l1", matches(doc, "li:first-child"));
        // a:link matches only the anchor with an href.
        assertEquals("a1", matches(doc, "a:link"));
        // Every link sits in a p under the div, so no p directly under body contains an a.
        assertEquals("", matches(doc, "body > p > a"));
    }

    /**
     * Builds a one-rule sheet to get the selector, then walks every element in document order and
     * joins the ids of the ones that match.
     */
    private static String matches(DDocument doc, String selector) throws Exception {
        Selector sel = ((DCSSRule) sheet(selector + " { color: red }").getCssRules().item(0)).selector;
        StringBuilder ids = new StringBuilder();
        org.w3c.dom.NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            DElement e = (DElement) all.item(i);
            if (sel.match(e)) {
                ids.append(ids.length() > 0 ? " " : "").append(e.getAttribute("id"));
            }
        }
        return ids.toString();
    }

    @Test
    void userAgentSheetLoads() {
        // Drops the loaded user-agent sheet so that getUaSheet reads it again.
        CSSManager.unload();
        CSSRuleList rules = CSSManager.getUaSheet().getCssRules();
        assertTrue(rules.getLength() > 50, "rules: " + rules.getLength());
        boolean h1 = false;
        for (int i = 0; i < rules.getLength(); i++) {
            CSSRule r = rules.item(i);
            h1 |= r.getType() == CSSRule.STYLE_RULE && ((DCSSRule) r).getSelectorText().equals("h1");
        }
        assertTrue(h1);
        // The user-agent sheet ends with a media rule.
        assertEquals(CSSRule.MEDIA_RULE, rules.item(rules.getLength() - 1).getType());
    }
}
