/*
 * Checks the shared Names.instance table, which maps tag and attribute names to ids and back.
 * Lookups take a leading int that selects a namespace id, as getNamespace returns: the XHTML URI
 * gives 2, and extra attributes sit under 1.
 */
package ice.pilots.html4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class NamesTest {
    private final Names names = Names.instance;

    @Test
    void everyTagMapsBothWays() {
        // Each tag id from 1 to 91 must survive a round trip through its name, in upper case and
        // in lower case. The char-array form reads the name at offset 1 for its length, skipping
        // the padding spaces.
        for (int id = 1; id <= 91; id++) {
            String name = names.getTagName(id);
            assertEquals(id, names.getTagId(2, name), name);
            assertEquals(id, names.getTagId(0, name.toLowerCase()), name);
            char[] padded = (" " + name + " ").toCharArray();
            assertEquals(id, names.getTagId(2, padded, 1, name.length()), name);
        }
        assertEquals(93, names.getNumTags());
        // An unknown tag gives -1, and id 0 has no name.
        assertEquals(-1, names.getTagId(2, "blink"));
        assertNull(names.getTagName(0));
    }

    @Test
    void idsAreTheHtml401IndexPositions() {
        String[] tags = {"A", "APPLET", "AREA", "BODY", "BR", "BUTTON", "FORM", "IFRAME", "IMG", "INPUT",
                         "MAP", "OBJECT", "OPTION", "SELECT", "TEXTAREA", "TITLE", "VAR"};
        int[] tagIds = {1, 5, 6, 13, 14, 15, 32, 45, 46, 47, 55, 60, 63, 71, 82, 86, 91};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tagIds[i], names.getTagId(2, tags[i]), tags[i]);
        }
        String[] attrs = {"accesskey", "action", "alt", "bgcolor", "class", "colspan", "coords", "dir",
                          "height", "href", "id", "label", "name", "shape", "src", "target", "usemap",
                          "value", "width"};
        int[] attrIds = {4, 5, 8, 12, 21, 29, 32, 37, 45, 46, 50, 52, 63, 99, 102, 108, 112, 114, 119};
        for (int i = 0; i < attrs.length; i++) {
            assertEquals(attrIds[i], names.getAttrId(2, attrs[i]), attrs[i]);
            assertEquals(attrs[i], names.getAttrName(attrIds[i]));
            assertEquals(2, names.getAttrNamespaceId(attrIds[i]));
        }
        // Attribute lookup ignores case, so "HREF" gives the same 46 as "href".
        assertEquals(46, names.getAttrId(2, "HREF"));
    }

    @Test
    void extrasLiveInTheirOwnNamespace() {
        // "event" has id 121 and lives in namespace 1. A lookup under 2 still finds it, but a
        // lookup under 1 does not see "href", so the search only widens one way.
        int event = names.getAttrId(2, "event");
        assertEquals(121, event);
        assertEquals(1, names.getAttrNamespaceId(event));
        assertEquals(event, names.getAttrId(1, "event"));
        assertEquals(-1, names.getAttrId(1, "href"));
        assertEquals(2, names.getNamespace("http://www.w3.org/1999/xhtml"));
        assertEquals(-1, names.getNamespace("urn:unknown"));
        assertEquals("http://www.w3.org/1999/xhtml", names.getTagNamespaceURI(1));
    }
}
