/*
 * Tests parsing, formatting and equality of physical addresses (area.line.device) and of group
 * addresses in three-level main/mid/sub and two-level main/sub form, plus wildcard filters over
 * both. Parse and filter failures surface as IllegalArgumentException. The global format switch
 * GA2_PROPERTY is set only inside try/finally, so later tests keep three-level output.
 */
package com.welrator.eibbus;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EibAddrTest {

    @Test
    void parseFormatAndEquality() {
        EibAddr phys = EibAddr.parseEibAddr("1.1.2");
        assertFalse(phys.isGroupAddress());
        // The three-argument constructor builds a physical address, equal to the four-argument
        // form with the group flag false.
        assertEquals(new EibAddr(1, 1, 2), phys);
        assertEquals(new EibAddr(false, 1, 1, 2).hashCode(), phys.hashCode());
        assertEquals("1.1.2", phys.toShortString());

        EibAddr grp3 = EibAddr.parseEibAddr("1/2/3");
        assertTrue(grp3.isGroupAddress());
        assertEquals(new EibAddr(true, 1, 2, 3), grp3);
        assertEquals("1/2/3", EibAddr.toShortString(grp3, false));
        // true selects the two-level output of the same address.
        assertEquals("1/515", EibAddr.toShortString(grp3, true));
        // 2-level main/sub: 515 = mid 2, sub 3
        assertEquals(grp3, EibAddr.parseEibAddr("1/515"));
        System.setProperty(EibAddr.GA2_PROPERTY, "true");
        try {
            // With the property set, toString switches to the two-level form.
            assertEquals("1/515", grp3.toString());
        } finally {
            // Cleared in finally so that a failing assert cannot leave two-level output on for
            // later tests.
            System.clearProperty(EibAddr.GA2_PROPERTY);
        }
        // the same 16 bits as physical and as group address differ
        assertNotEquals(new EibAddr(false, 0, 0, 1), new EibAddr(true, 0, 0, 1));
        // A null address formats as a dash instead of failing.
        assertEquals("-", EibAddr.toShortString(null, false));
    }

    @Test
    void parseErrors() {
        // The inputs probe the limits: area up to 15 and device up to 255 for physical addresses,
        // main up to 31, mid up to 7 and a two-level sub up to 2047 for group addresses. They also
        // cover wrong part counts, mixed separators, letters, negatives and the wildcard, which
        // only filters accept.
        for (String bad : new String[] { null, "", "1", "1.2", "1.1.2.3", "1/2/3/4", "1.1/2", "16.1.1", "1.1.256",
                "32/1/1", "1/8/1", "1/2048", "a/b/c", "-1/0/0", "1/*/3" })
            assertThrows(IllegalArgumentException.class, () -> EibAddr.parseEibAddr(bad), String.valueOf(bad));
    }

    @Test
    void filterWithAny() {
        EibAddrFilter f = EibAddrFilterMask.parseEibAddrFilter("1/*/3");
        assertTrue(f.isGroupAddressFilter());
        // An asterisk matches any value in its part; the other parts and the group flag must still
        // match.
        assertTrue(f.match(new EibAddr(true, 1, 5, 3)));
        assertFalse(f.match(new EibAddr(true, 1, 5, 4)));
        assertFalse(f.match(new EibAddr(false, 1, 5, 3)));
        // A null address never matches.
        assertFalse(f.match(null));
        EibAddrFilter two = EibAddrFilterMask.parseEibAddrFilter("*/515");
        // A two-level filter matches the combined mid/sub value, here mid 2 and sub 3, under any
        // main group.
        assertTrue(two.match(new EibAddr(true, 7, 2, 3)));
        EibAddrFilter line = EibAddrFilterMask.parseEibAddrFilter("1.1.*");
        assertFalse(line.isGroupAddressFilter());
        assertTrue(line.match(new EibAddr(1, 1, 200)));
        assertFalse(line.match(new EibAddr(1, 2, 200)));
        // ALL_GRP matches group addresses only.
        assertTrue(EibAddrFilter.ALL_GRP.match(new EibAddr(true, 0, 0, 0)));
        assertFalse(EibAddrFilter.ALL_GRP.match(new EibAddr(0, 0, 0)));
        // A doubled asterisk is not a valid part.
        assertThrows(IllegalArgumentException.class, () -> EibAddrFilterMask.parseEibAddrFilter("1/**/3"));
    }
}
