/*
 * Tests NativeTypeConverter, which turns strings, numbers, booleans, characters, calendars, dates
 * and bus data into Java values. Its makeX methods return null when an input cannot be converted,
 * and make picks the method from a target class. The cases pin down trimming, hex and sign
 * handling, truncation, overflow wrap and strict calendar parsing.
 */
package com.welrator.eibbus.data.conv;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import com.welrator.eibbus.data.EibDataRaw;
import com.welrator.eibbus.data.EibType;

class NativeTypeConverterTest {

    @Test
    void numbersFromEachInput() {
        // Surrounding blanks are trimmed, and makeNumber returns integral strings as Long.
        assertEquals(Long.valueOf(42), NativeTypeConverter.makeNumber(" 42 "));
        // Hex with 0x reaches 32-bit values beyond int's range.
        assertEquals(Long.valueOf(0xFFAABBCCL), NativeTypeConverter.makeLong("0xFFAABBCC"));
        assertEquals(Long.valueOf(-16), NativeTypeConverter.makeLong("-0x10"));
        // A leading zero is still decimal, so 010 is 10, not 8.
        assertEquals(Long.valueOf(10), NativeTypeConverter.makeLong("010"));
        assertEquals(Double.valueOf(1.5), NativeTypeConverter.makeDouble("1.5"));
        // Fractions are truncated, so 1.5 gives 1; true gives 1 and a char gives its code.
        assertEquals(Integer.valueOf(1), NativeTypeConverter.makeInteger("1.5"));
        assertEquals(Integer.valueOf(1), NativeTypeConverter.makeInteger(Boolean.TRUE));
        assertEquals(Integer.valueOf('A'), NativeTypeConverter.makeInteger('A'));
        // 255 wraps to -1 in a byte, and 7.9 truncates to 7 in a short.
        assertEquals(Byte.valueOf((byte) -1), NativeTypeConverter.makeByte(255));
        assertEquals(Short.valueOf((short) 7), NativeTypeConverter.makeShort(7.9));
        assertEquals(Float.valueOf(2.5f), NativeTypeConverter.makeFloat("2.5"));
        // Raw octets are read big-endian: 0x12, 0x34 gives 0x1234 = 4660.
        assertEquals(Long.valueOf(0x1234), NativeTypeConverter.makeLong(new EibDataRaw(8, new byte[] { 0x12, 0x34 })));
        // Typed data is converted by its decoded value, so the 16-bit float gives 21.5.
        assertEquals(Double.valueOf(21.5), NativeTypeConverter.makeDouble(
                EibType.Helper.makeEibType(0x9FF).getEibTypeDef().makeEibData("21.5")));
        assertNull(NativeTypeConverter.makeNumber("abc"));
        // An object of an unknown kind, and null, both give null.
        assertNull(NativeTypeConverter.makeInteger(new Object()));
        assertNull(NativeTypeConverter.makeDouble(null));
    }

    @Test
    void booleanCharacterString() {
        // TRUE is accepted in upper case, and 0 reads as false.
        assertEquals(Boolean.TRUE, NativeTypeConverter.makeBoolean("TRUE"));
        assertEquals(Boolean.FALSE, NativeTypeConverter.makeBoolean("0"));
        // A nonzero number, even 0.5, is true.
        assertEquals(Boolean.TRUE, NativeTypeConverter.makeBoolean(0.5));
        assertEquals(Boolean.TRUE, NativeTypeConverter.makeBoolean(
                EibType.Helper.makeEibType(0x1FF).getEibTypeDef().makeEibData("1")));
        // Words other than the ones accepted above, such as yes, give null.
        assertNull(NativeTypeConverter.makeBoolean("yes"));
        assertEquals(Character.valueOf('x'), NativeTypeConverter.makeCharacter("x"));
        // A number becomes the character with that code, so 65 gives 'A'; a two-character string
        // gives null.
        assertEquals(Character.valueOf('A'), NativeTypeConverter.makeCharacter(65));
        assertNull(NativeTypeConverter.makeCharacter("xy"));
        assertEquals("12", NativeTypeConverter.makeString(12));
        assertEquals("true", NativeTypeConverter.makeString(true));
        assertNull(NativeTypeConverter.makeString(null));
    }

    @Test
    void calendars() {
        Calendar cal = new GregorianCalendar(2024, Calendar.FEBRUARY, 29, 13, 5, 9);
        // Calendars format as yyyy-MM-dd HH:mm:ss, and the same text parses back to the same
        // instant.
        assertEquals("2024-02-29 13:05:09", NativeTypeConverter.makeString(cal));
        assertEquals(cal.getTime(), NativeTypeConverter.makeCalendar("2024-02-29 13:05:09").getTime());
        // A Calendar comes back as the same object; Date and millisecond inputs give a calendar at
        // the same instant.
        assertSame(cal, NativeTypeConverter.makeCalendar(cal));
        assertEquals(cal.getTime(), NativeTypeConverter.makeCalendar(cal.getTime()).getTime());
        assertEquals(cal.getTimeInMillis(), NativeTypeConverter.makeCalendar(cal.getTimeInMillis()).getTimeInMillis());
        // A string with only hours and minutes is also accepted.
        assertEquals(13, NativeTypeConverter.makeCalendar("13:05").get(Calendar.HOUR_OF_DAY));
        // Parsing is strict: an invalid day or trailing text gives null.
        assertNull(NativeTypeConverter.makeCalendar("2024-02-30"));
        assertNull(NativeTypeConverter.makeCalendar("2024-02-29 junk"));
        // A Boolean cannot become a calendar.
        assertNull(NativeTypeConverter.makeCalendar(true));
    }

    @Test
    void makeByClass() {
        Object o = new Object();
        // With no target class, or with Object, the input comes back unchanged.
        assertSame(o, NativeTypeConverter.make(null, o));
        assertSame(o, NativeTypeConverter.make(Object.class, o));
        assertEquals(Integer.valueOf(5), NativeTypeConverter.make(Integer.class, "5"));
        assertEquals("5", NativeTypeConverter.make(String.class, 5));
        assertEquals(Boolean.FALSE, NativeTypeConverter.make(Boolean.class, 0));
        assertEquals(Double.valueOf(5), NativeTypeConverter.make(Double.class, 5));
        // Number as the target parses to a Long, as makeNumber does.
        assertEquals(Long.valueOf(5), NativeTypeConverter.make(Number.class, "5"));
        assertNotNull(NativeTypeConverter.make(GregorianCalendar.class, new Date()));
        // A plain word cannot become a Date, so the result is null.
        assertNull(NativeTypeConverter.make(Date.class, "x"));
    }
}
