/*
 * Each test builds a PageFixture from an HTML string, a temporary directory and a layout width of
 * 400, then reads boxes, elements and bounding boxes by element id. The page field lets close()
 * release the fixture after each test, even when an assertion fails.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * Small pages loaded by the browser: the computed style of their elements (H6) and their layout
 * at a fixed width, checked against the box geometry (H7).
 */
class CSSLayoutTest {
    @TempDir
    Path dir;
    private PageFixture page;

    @AfterEach
    void close() {
        if (page != null) page.close();
    }

    /**
     * Asks the view for the element's bounding box in page coordinates.
     */
    private Rectangle bounds(String id) {
        Rectangle r = new Rectangle();
        page.view.findBoundingBox(page.element(id), r);
        return r;
    }

    @Test
    void styleSheetValuesAreComputedPerElement() throws Exception {
        page = new PageFixture(dir, "<html><head><style>"
            + "body { color: navy; font-size: 16px }"
            + "#a { font-size: 12pt; margin: 5px 10px; border: 2px solid red; padding: 3px }"
            + "#b { font-size: 150% } #c { font-size: 2em; float: right } .big { font-size: x-large }"
            + "span { background-color: #00ff00 }"
            + "</style></head><body><div id=a>A <span id=s>S</span></div><div id=b>B</div>"
            + "<p id=c>C</p><div id=d class=big>D</div><em id=e>E</em></body></html>", 400);
        CSSAttribs a = page.box("a").attribs;
        // 12pt is converted to pixels as 12 × resolution / 72, scaled by 256 and shifted back by 8
        // bits, which drops the fraction; at 96 dpi this gives 4096 >> 8 = 16.
        assertEquals((int)(12 * FontCache.getScreenResolution() / 72 * 256) >> 8, a.fontSize);
        // 150% of the body's inherited 16px is 24.
        assertEquals(24, page.box("b").attribs.fontSize);
        // 2em of 16px is 32.
        assertEquals(32, page.box("c").attribs.fontSize);
        // A keyword size is expected to come from the same FontCache table that layout uses.
        assertEquals(FontCache.getFontSize(5, 256), page.box("d").attribs.fontSize);
        // With two values, margin sets top and bottom to the first value and right and left to the
        // second.
        assertArrayEquals(new int[] {5, 10, 5, 10}, new int[] {a.marginTop, a.marginRight, a.marginBottom, a.marginLeft});
        assertArrayEquals(new int[] {2, 2, 2, 2}, new int[] {a.borderTopWidth, a.borderRightWidth, a.borderBottomWidth, a.borderLeftWidth});
        assertEquals(CSSLookup.keyword("solid"), a.borderLeftStyle);
        assertEquals(Color.red, a.borderTopColor);
        assertEquals(3, a.paddingBottom);
        CSSAttribs s = page.box("s").attribs;
        assertEquals(new Color(0, 0, 128), s.textColor, "color is inherited");
        assertEquals(new Color(0, 255, 0), s.backgroundColor);
        // A floated p keeps its block display.
        assertEquals(CSSLookup.keyword("block"), page.box("c").attribs.display);
        // The low two bits of layoutFlags hold the float side, and 2 is what right gives here.
        assertEquals(2, page.box("c").attribs.layoutFlags & 3, "floats right");
        // An em element gets an InlineBox, not a block box.
        assertEquals(InlineBox.class, page.box("e").getClass());
    }

    @Test
    void inlineStyleTextRoundTrips() throws Exception {
        page = new PageFixture(dir, "<body><div id=a>A</div><div id=b>B</div></body>", 400);
        CSSStyleDeclaration a = page.element("a").getStyle();
        a.setCssText("color: red; margin: 4px 0; font-weight: bold; width: 50%");
        // The serialized text writes shorthands out as longhands, colours as rgb() and lengths
        // with one decimal, as the fragments below show.
        String text = a.getCssText();
        for (String decl : new String[] {"color: rgb(255,0,0); ", "margin-top: 4.0px; ", "margin-left: 0.0px; ",
                                         "font-weight: bold; ", "width: 50.0%; "})
            assertTrue(text.contains(decl), text);
        CSSStyleDeclaration b = page.element("b").getStyle();
        // Feeding the serialized text back in must give the same declarations, which is what makes
        // the round trip.
        b.setCssText(text);
        assertEquals(a.getLength(), b.getLength());
        for (String name : new String[] {"color", "margin-top", "margin-right", "margin-bottom", "margin-left", "font-weight", "width"})
            assertEquals(a.getPropertyValue(name), b.getPropertyValue(name), name);
        // An unknown property gives null, not an empty string.
        assertNull(b.getPropertyValue("no-such-property"));
    }

    @Test
    void paragraphWrapsIntoLines() throws Exception {
        page = new PageFixture(dir, "<body style='margin:0'><p id=p style='width:100px'>"
            + "one two three four five six seven eight nine ten</p><p id=q>one</p></body>", 400);
        BlockBox p = (BlockBox)page.box("p");
        BlockBox q = (BlockBox)page.box("q");
        assertEquals(100, p.width);
        // lines holds three ints per line, so sizeLines / 3 is the line count; ten words in 100px
        // need at least three lines.
        assertTrue(p.sizeLines / 3 >= 3, "wrapped into " + p.sizeLines / 3 + " lines");
        assertEquals(1, q.sizeLines / 3);
        // Three or more lines must be at least three times as tall as q's single line.
        assertTrue(p.height >= 3 * q.height);
    }

    @Test
    void leftFloatTakesItsWidth() throws Exception {
        StringBuilder text = new StringBuilder();
        // Forty words, enough text to run past the 100px-high float onto more lines.
        for (int i = 0; i < 40; i++) text.append("words ");
        page = new PageFixture(dir, "<body><p id=t><span id=f style='float:left; width:120px; height:100px'></span>"
            + text + "</p></body>", 400);
        CSSBox f = page.box("f");
        assertEquals(120, f.width);
        BlockBox t = (BlockBox)page.box("t");
        assertTrue(t.sizeLines / 3 >= 2);
        // The second int of each line triple is compared, and the lines differ by the float's
        // 120px width.
        assertEquals(120, t.lines[4] - t.lines[1], "the second line starts after the float");
    }

    @Test
    void manyFloatsOnOneLineAreAllPlaced() throws Exception {
        StringBuilder floats = new StringBuilder();
        for (int i = 0; i < 30; i++) floats.append("<span id=f" + i + " style='float:left; width:10px; height:10px'></span>");
        page = new PageFixture(dir, "<body style='margin:0'><p>" + floats + "text</p></body>", 400);
        // Thirty 10px floats placed side by side put f29 29 × 10 = 290px right of f0.
        assertEquals(290, page.box("f29").ox - page.box("f0").ox, "side by side");
    }

    @Test
    void linkWithEmptyAccessKeyIsLaidOut() throws Exception {
        // An empty accesskey must not stop layout of the links that follow.
        page = new PageFixture(dir, "<body><p><a id=a href='next.html' accesskey=''>next</a> <a id=b href='x.html' accesskey=x>x</a></p></body>", 400);
        assertTrue(bounds("b").width > 0);
    }

    @Test
    void twoColumnTableSharesTheWidth() throws Exception {
        page = new PageFixture(dir, "<body style='margin:0'><table style='width:300px' cellspacing=0 cellpadding=0>"
            + "<tr><td id=a>left</td><td id=b>right</td></tr></table></body>", 400);
        CSSBox a = page.box("a");
        CSSBox b = page.box("b");
        assertTrue(a.width > 0 && b.width > 0);
        // With no spacing or padding, the two cells fill the 300px exactly.
        assertEquals(300, a.width + b.width);
        // b starts where a ends.
        assertEquals(a.width, b.ox);
    }

    @Test
    void emptyColumnsBesideAPercentageColumnGetTheRest() throws Exception {
        page = new PageFixture(dir, "<body style='margin:0'><table style='width:300px' cellspacing=0 cellpadding=0>"
            + "<tr><td id=a width='50%'>x</td><td id=b colspan=2></td></tr></table></body>", 400);
        // 50% of 300 is 150.
        assertEquals(150, page.box("a").width);
        // The empty colspan=2 cell takes the remaining 150px.
        assertEquals(150, page.box("b").width);
    }

    @Test
    void marginsCollapseBetweenBlocks() throws Exception {
        page = new PageFixture(dir, "<body style='margin:0'><div id=a style='margin-bottom:20px'>A</div>"
            + "<div id=b style='margin-top:30px'>B</div></body>", 400);
        Rectangle a = bounds("a");
        Rectangle b = bounds("b");
        // Margins of 20 and 30 collapse to the larger one, 30, not 50.
        assertEquals(30, b.y - (a.y + a.height));
    }

    @Test
    void rowSpanCellIsSizedAfterItsRows() throws Exception {
        page = new PageFixture(dir, "<body style='margin:0'><table cellspacing=0 cellpadding=0>"
            + "<tr id=r1><td rowspan=2><div style='height:200px'></div></td><td>x</td></tr>"
            + "<tr id=r2><td><div style='height:150px'></div></td></tr></table></body>", 400);
        Rectangle r1 = bounds("r1");
        Rectangle r2 = bounds("r2");
        // The two rows together span exactly the rowspan cell's 200px, although the second row
        // alone needs 150.
        assertEquals(200, r2.y + r2.height - r1.y, "the rowspan cell's height is shared by its rows");
    }

    @Test
    void fixedTableIsCentredOnlyWhenItFits() throws Exception {
        page = new PageFixture(dir, "<body style='margin:0'><table id=t style='width:600px; margin-left:auto; margin-right:auto'><tr><td>wide</td></tr></table>"
            + "<table id=n style='width:200px; margin-left:auto; margin-right:auto'><tr><td>narrow</td></tr></table></body>", 400);
        Rectangle t = bounds("t");
        // At 600px the table is wider than the 400px page, so auto margins must not push it to a
        // negative x.
        assertTrue(t.x >= 0, "the wide table starts at the left edge");
        // If t.x is 0, the 200px table starts at (400 - 200) / 2 = 100.
        assertEquals(t.x + (400 - 2 * t.x - 200) / 2, bounds("n").x, "the narrow table is centred");
    }

    @Test
    void buttonIsLaidOutAsARaisedBox() throws Exception {
        page = new PageFixture(dir, "<body style='margin:0'><p>a <button id=b>Press</button> <span id=s>Press</span></p></body>", 400);
        // A button's box wraps a BlockBox that carries its border.
        BlockBox block = ((ButtonBox)page.box("b")).block;
        assertEquals(CSSLookup.keyword("outset"), block.attribs.borderTopStyle);
        // the text with a 2px border and 6px padding on each side
        assertEquals(bounds("s").width + 2 * (2 + 6), bounds("b").width);
    }
}
