/*
 * Tests the type table behind EibType and EibTypeDef. It covers lookup by main type and subtype,
 * fallback rows, default types per raw type, and building typed data from strings. It also covers
 * EibDataFactory converting frames, raw data and typed data to a target type. A type is the main
 * type times 256 plus the subtype, where a low byte of 0xFF means the main type alone. Lookups
 * that cannot be resolved return null rather than throwing.
 */
package com.welrator.eibbus.data;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.welrator.eibbus.spi.emi.NPDU;

class EibTypeDefTest {

    @Test
    void typeLookup() {
        EibType sw = EibType.Helper.makeEibType(0x1FF, 0x101);
        // Switch data is raw type 0.
        assertEquals(0, sw.getRawType());
        assertEquals(0x1FF, sw.getEibType());
        assertEquals("1.001 Switch", sw.getEibTypeDef().getDisplayName());
        // main type alone, and an unknown subtype, fall back to the main type's row
        assertEquals("5.xxx 8-bit unsigned", EibType.Helper.makeEibType(0x5FF).getEibTypeDef().getDisplayName());
        assertEquals("5.xxx 8-bit unsigned", EibType.Helper.makeEibType(0x5FF, 0x5EE).getEibTypeDef().getDisplayName());
        // Negative numbers, a subtype of another main type, and the unknown main type 0xEE all
        // give null.
        assertNull(EibType.Helper.makeEibType(-1, -1));
        assertNull(EibType.Helper.makeEibType(0x1FF, 0x501));
        assertNull(EibType.Helper.makeEibType(0xEEFF));
        EibType raw = EibType.Helper.makeDefaultEibTypeForRawType(7);
        // A default type for a raw type carries no type number, shown as -1.
        assertEquals(-1, raw.getEibType());
        assertEquals("8 bit", raw.getEibTypeDef().getDisplayName());
        assertNull(EibType.Helper.makeDefaultEibTypeForRawType(-1));
        // Compatibility goes by raw type: the switch matches raw type 0 but not 7.
        assertTrue(sw.isCompatibleEibType(EibType.Helper.makeDefaultEibTypeForRawType(0)));
        assertFalse(sw.isCompatibleEibType(raw));
    }

    @Test
    void makeEibData() {
        EibTypeDef sw = EibType.Helper.makeEibType(0x1FF, 0x101).getEibTypeDef();
        // Both "true" and "0" parse, while a word the type does not know gives null.
        EibDataRawTyped on = sw.makeEibData("true");
        assertTrue(((EibDataBoolean) on).getBoolean());
        assertArrayEquals(new byte[] { 1 }, on.getBytes());
        assertFalse(((EibDataBoolean) sw.makeEibData("0")).getBoolean());
        assertNull(sw.makeEibData("maybe"));

        EibTypeDef pct = EibType.Helper.makeEibType(0x5FF, 0x501).getEibTypeDef();
        // Percent 5.001 scales 0 to 100 onto 0 to 255: 50 × 255 / 100 = 127.5, rounded to 128.
        assertEquals(255, ((EibDataUnsigned) pct.makeEibData("100")).getUnsigned());
        assertEquals(128, ((EibDataUnsigned) pct.makeEibData("50")).getUnsigned());
        // Values above 100 % clamp to 255.
        assertEquals(255, ((EibDataUnsigned) pct.makeEibData("150")).getUnsigned(), "limited to 100 %");
        // Decoding 128 gives back 128 × 100 / 255 = 50.196..., shown as 50.2.
        assertEquals(50.2, pct.makeEibData("50").getValue());

        EibTypeDef temp = EibType.Helper.makeEibType(0x9FF, 0x901).getEibTypeDef();
        EibDataRawTyped t = temp.makeEibData("21.5");
        // 21.5 is 1075 steps of 0.01 at exponent 1, encoded as 0x0C33.
        assertArrayEquals(new byte[] { 0x0C, 0x33 }, t.getBytes());
        assertEquals(21.5f, ((EibDataFloat) t).getFloat());
        // toString joins the display name and the value with "=".
        assertEquals("9.001 Temperature (C)=21.5", t.toString());
    }

    @Test
    void factoryDecodesFramesAndRawData() {
        EibType pct = EibType.Helper.makeEibType(0x5FF, 0x501);
        NPDU frame = new NPDU(NPDU.APCI_WRITE, new EibDataRaw(7, new byte[] { (byte) 0xFF }));
        Object d = EibDataFactory.makeData(pct, new EibDataRaw(frame));
        // A raw octet 0xFF from a frame becomes 100 % once typed.
        assertEquals(100.0, ((EibDataRaw) d).getValue());
        // typed data of another raw type goes by value, untyped data keeps its octets
        Object fifty = EibType.Helper.makeEibType(0x9FF).getEibTypeDef().makeEibData("50");
        // Typed data of another raw type is converted by its value, so the float 50 becomes 128 in
        // percent.
        assertEquals(128, ((EibDataUnsigned) EibDataFactory.makeData(pct, fifty)).getUnsigned());
        EibDataRawTyped on = EibType.Helper.makeEibType(0x1FF).getEibTypeDef().makeEibData("1");
        // Raw data of raw type 5 keeps its octet, so 1 stays 1 instead of being scaled.
        assertEquals(1, ((EibDataUnsigned) EibDataFactory.makeData(pct, new EibDataRaw(5, new byte[] { 1 }))).getUnsigned());
        // An input that is neither data nor convertible gives null.
        assertNull(EibDataFactory.makeData(pct, "x"));
        // too short data stays raw
        EibDataRaw shortData = new EibDataRaw(7, new byte[0]);
        // Data with too few octets comes back as the same object.
        assertSame(shortData, EibDataFactory.makeData(EibType.Helper.makeEibType(0x9FF), shortData));

        // The hex string fills the two octets of raw type 8, big-endian.
        EibDataRaw raw = EibDataFactory.makeRawData(8, "0x1234");
        assertArrayEquals(new byte[] { 0x12, 0x34 }, raw.getBytes());
        assertEquals(3, EibDataFactory.makeRawData(3, on).getType());
        // Raw type 15 is not accepted and gives null.
        assertNull(EibDataFactory.makeRawData(15, 1));
        assertTrue(raw.equalsIgnoreType(new EibDataRaw(10, new byte[] { 0x12, 0x34 })));
        // equals also compares the raw type, which differs here.
        assertNotEquals(raw, new EibDataRaw(10, new byte[] { 0x12, 0x34 }));
    }
}
