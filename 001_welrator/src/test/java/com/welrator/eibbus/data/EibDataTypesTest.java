/*
 * Checks encoding and decoding of the typed data classes for each main type: 16- and 32-bit
 * floats, signed and unsigned integers, characters, control bits, date and time. It also checks
 * which class EibDataFactory builds for each type. make builds data from a string through the main
 * type's type definition. decode wraps octets in an EibDataRaw of that type's raw type and lets
 * EibDataFactory turn it into typed data. Out-of-range inputs are clamped to the type's limits
 * rather than rejected.
 */
package com.welrator.eibbus.data;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import com.welrator.eibbus.data.conv.NativeTypeConverter;
import com.welrator.eibbus.spi.emi.NPDU;

class EibDataTypesTest {

    static EibDataRawTyped make(int main, String value) {
        // The low byte 0xFF selects the main type alone, so main 9 becomes 0x9FF.
        return EibType.Helper.makeEibType((main << 8) | 0xFF).getEibTypeDef().makeEibData(value);
    }

    static EibDataRawTyped decode(int main, int... octets) {
        byte[] b = new byte[octets.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) octets[i];
        EibType t = EibType.Helper.makeEibType((main << 8) | 0xFF);
        // The raw type comes from the looked-up type, so the octet count given must suit that
        // type.
        return (EibDataRawTyped) EibDataFactory.makeData(t, new EibDataRaw(t.getRawType(), b));
    }

    static int u16(EibData d) {
        byte[] b = d.getBytes();
        // Reads the first two octets big-endian as an unsigned 16-bit value.
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    @Test
    void float16RoundingAndRange() {
        // The 16-bit float is a sign bit, a 4-bit exponent and an 11-bit mantissa counting steps
        // of 0.01 × 2^exponent; 0.01 is mantissa 1 at exponent 0.
        assertEquals(0x0000, u16(make(9, "0")));
        assertEquals(0x0001, u16(make(9, "0.01")));
        // Negative values hold the mantissa in two's complement under the sign bit, so -1 step
        // gives 0x87FF.
        assertEquals(0x87FF, u16(make(9, "-0.01")));
        assertEquals(0x0001, u16(make(9, "0.014")), "rounds to the nearest step");
        // 20.47 is 2047 steps, the largest mantissa at exponent 0.
        assertEquals(0x07FF, u16(make(9, "20.47")));
        // 2048 steps overflow the mantissa, so exponent 1 with mantissa 1024 gives 0x0800 |
        // 0x0400.
        assertEquals(0x0C00, u16(make(9, "20.48")), "next exponent");
        // 670760.96 is 2047 × 0.01 × 2^15, which would be 0x7FFF, so the encoder stops one step
        // lower.
        assertEquals(0x7FFE, u16(make(9, "670760.96")), "0x7FFF means invalid data");
        assertEquals(0x7FFE, u16(make(9, "1e9")), "limited to the maximum");
        assertEquals(0xF800, u16(make(9, "-1e9")), "limited to the minimum");
        // 0xF800 is the sign bit, exponent 15 and mantissa zero: -2048 × 0.01 × 32768.
        assertEquals(-671088.64, decode(9, 0xF8, 0x00).getValue());
        // 0x8A24 has exponent 1 and mantissa 0xA24, which as a 12-bit signed value is -1500, so
        // -1500 × 0.02 = -30.
        assertEquals(-30.0f, ((EibDataFloat) decode(9, 0x8A, 0x24)).getFloat());
        assertEquals(21.3, make(14, "21.3").getValue());
        // Main type 14 holds four octets in IEEE 754 single precision, where 0xBFC00000 is -1.5.
        assertEquals(-1.5f, ((EibDataFloat) decode(14, 0xBF, 0xC0, 0, 0)).getFloat());
    }

    @Test
    void signedAndUnsignedEdges() {
        // Main type 6 is 8-bit signed, so -1 encodes as 0xFF.
        assertArrayEquals(new byte[] { (byte) 0xFF }, make(6, "-1").getBytes());
        // Out-of-range values clamp: -200 to -128 here, and 40000 to 32767 for the 16-bit type
        // below.
        assertEquals(-128, ((EibDataSigned) make(6, "-200")).getSigned());
        assertEquals(-32768, ((EibDataSigned) decode(8, 0x80, 0x00)).getSigned());
        assertEquals(32767, ((EibDataSigned) make(8, "40000")).getSigned());
        // Four octets decode as 32-bit two's complement.
        assertEquals(-2, ((EibDataSigned) decode(13, 0xFF, 0xFF, 0xFF, 0xFE)).getSigned());
        assertEquals(65535, ((EibDataUnsigned) decode(7, 0xFF, 0xFF)).getUnsigned());
        // All ones in 32 bits read as 4294967295, held in a long because it exceeds int.
        EibDataUnsigned32Bit u32 = (EibDataUnsigned32Bit) decode(12, 0xFF, 0xFF, 0xFF, 0xFF);
        assertEquals(4294967295L, u32.getLong());
        assertEquals(4294967295L, u32.getValue());
        // A negative input to an unsigned type clamps to 0.
        assertEquals(0, ((EibDataUnsigned) make(12, "-5")).getUnsigned());
        assertEquals('A', ((EibDataChar) make(4, "A")).getChar());
        // The octet 0xE9 maps to the character U+00E9.
        assertEquals('\u00e9', ((EibDataChar) decode(4, 0xE9)).getChar());
        assertEquals(-42, ((EibDataSigned) decode(6, 0xD6)).getSigned());
    }

    @Test
    void controlledBits() {
        EibDataControlled3Bit up = new EibDataControlled3Bit(9);
        // The constructor fixes subtype 3.007 and keeps the 4-bit value as given.
        assertEquals(0x307, up.getEibType().getEibSubType());
        assertEquals(9, up.getUnsigned());
        assertEquals(3, up.getType());
        assertEquals(0, new EibDataControlled3Bit(0).getUnsigned());
        // a received short frame carries the 4 bits inside the APCI octet
        NPDU frame = new NPDU(NPDU.APCI_WRITE, new EibDataControlled3Bit(1));
        assertTrue(frame.shortData);
        // Decoding the received frame through EibDataRaw(frame) returns the same 4-bit value.
        assertEquals(new EibDataControlled3Bit(1).getUnsigned(),
                ((EibDataUnsigned) EibDataFactory.makeData(up.getEibType(), new EibDataRaw(frame))).getUnsigned());
        // Of the two bits in main type 2, the high one is the control bit and the low one the
        // value, so 2 reads false and 1 reads true.
        assertFalse(((EibDataBoolean) decode(2, 2)).getBoolean(), "control bit only");
        assertTrue(((EibDataBoolean) decode(2, 1)).getBoolean());
    }

    @Test
    void dateAndTimeFields() {
        Calendar cal = new GregorianCalendar(2024, Calendar.FEBRUARY, 26, 13, 5, 9); // a Monday
        EibDataDate date = new EibDataDate(cal);
        // Date octets are day, month and a two-digit year.
        assertArrayEquals(new byte[] { 26, 2, 24 }, date.getBytes());
        // The date value drops the source calendar's time of day.
        assertEquals(new GregorianCalendar(2024, Calendar.FEBRUARY, 26).getTime(),
                ((Calendar) date.getValue()).getTime());
        // For two-digit years, 99 falls into the 1900s and 89 into the 2000s.
        assertEquals(1999, ((Calendar) decode(11, 31, 12, 99).getValue()).get(Calendar.YEAR));
        assertEquals(2089, ((Calendar) decode(11, 1, 1, 89).getValue()).get(Calendar.YEAR));

        EibDataTime time = new EibDataTime(cal);
        // The first time octet puts the weekday, Monday as 1, in the top three bits above the
        // 5-bit hour.
        assertArrayEquals(new byte[] { (1 << 5) | 13, 5, 9 }, time.getBytes());
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        // Sunday is stored as 7, not as Calendar.SUNDAY's value 1.
        assertEquals(7 << 5 | 13, new EibDataTime(cal).getBytes()[0] & 0xFF);
        Calendar back = (Calendar) decode(10, (7 << 5) | 23, 59, 58).getValue();
        assertEquals(Calendar.SUNDAY, back.get(Calendar.DAY_OF_WEEK));
        assertEquals(23, back.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, back.get(Calendar.MINUTE));
        assertEquals(58, back.get(Calendar.SECOND));
    }

    @Test
    void timeWithoutDateHasNoDay() {
        // A time given as a plain string has weekday 0, so the first octet is just the hour.
        assertArrayEquals(new byte[] { 13, 45, 10 }, make(10, "13:45:10").getBytes());
    }

    @Test
    void factoryByType() {
        // Each row pairs a main type with the class EibDataFactory must build from zeroed octets
        // of that type's raw size.
        Object[][] expect = {
            { 1, EibDataBoolean1Bit.class }, { 2, EibDataControlled1Bit.class }, { 3, EibDataControlled3Bit.class },
            { 4, EibDataChar8Bit.class }, { 5, EibDataUnsigned8Bit.class }, { 6, EibDataSigned8Bit.class },
            { 7, EibDataUnsigned16Bit.class }, { 8, EibDataSigned16Bit.class }, { 9, EibDataFloat16Bit.class },
            { 10, EibDataTime.class }, { 11, EibDataDate.class }, { 12, EibDataUnsigned32Bit.class },
            { 13, EibDataSigned32Bit.class }, { 14, EibDataFloat32Bit.class } };
        for (Object[] e : expect) {
            EibType t = EibType.Helper.makeEibType(((Integer) e[0] << 8) | 0xFF);
            int size = EibDataRaw.getSize(t.getRawType());
            assertEquals(e[1], EibDataFactory.makeData(t, new EibDataRaw(t.getRawType(), new byte[size])).getClass());
        }
        // Subtype 6.020 with raw type 7 selects a class of its own instead of the plain 8-bit
        // signed one.
        assertEquals(EibDataStatusMode8Bit.class, EibDataFactory.makeData(EibType.Helper.makeEibType(0x6FF, 0x614),
                new EibDataRaw(7, new byte[1])).getClass());
        // Raw types 1, 2 and 9 get default types whose definitions build 2-, 3- and 24-bit
        // unsigned data.
        Object[][] raw = { { 1, EibDataUnsigned2Bit.class }, { 2, EibDataUnsigned3Bit.class }, { 9, EibDataUnsigned24Bit.class } };
        for (Object[] e : raw) {
            int r = (Integer) e[0];
            assertEquals(e[1], EibTypeDef.Helper.getTypeDef(EibType.Helper.makeDefaultEibTypeForRawType(r))
                    .makeEibData("1").getClass());
        }
        // NativeTypeConverter turns typed data into an Integer by its value.
        assertEquals(Integer.valueOf(1), NativeTypeConverter.makeInteger(make(7, "1")));
    }
}
