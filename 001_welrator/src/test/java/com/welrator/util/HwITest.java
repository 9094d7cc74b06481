/*
 * Tests MAC parsing in HwI and the hardware identity string built from a MAC and a disk id, which
 * getArr decodes so that getMac and getHdId return the parts. Malformed input gives null.
 */
package com.welrator.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class HwITest {

    @Test
    void identityStringRoundTrips() {
        // Hex digits are accepted in either case.
        byte[] mac = HwI.parseMac("00:1a:2B:3c:4D:fe");
        assertArrayEquals(new byte[] {0x00, 0x1A, 0x2B, 0x3C, 0x4D, (byte) 0xFE}, mac);
        byte[] hd = "WD-WCC4N1234567".getBytes();
        byte[] hwId = HwI.getArr(HwI.getHwIdStr(mac, hd));
        assertArrayEquals(mac, HwI.getMac(hwId));
        assertArrayEquals(hd, HwI.getHdId(hwId));
        // without a disk id the identity is the MAC alone
        assertNull(HwI.getHdId(HwI.getArr(HwI.getHwIdStr(mac, null))));
    }

    @Test
    void malformedInputGivesNull() {
        assertNull(HwI.getArr("Invalid"));
        assertNull(HwI.getArr("ABC"));
        // Five groups or a non-hex digit make the MAC invalid.
        assertNull(HwI.parseMac("00:11:22:33:44"));
        assertNull(HwI.parseMac("00:11:22:33:44:GG"));
        // A missing MAC gives null even when a disk id is given.
        assertNull(HwI.getHwIdStr(null, new byte[] {1}));
    }
}
