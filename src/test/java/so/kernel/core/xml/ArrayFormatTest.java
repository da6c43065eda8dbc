/*
 * Checks ArrayFormat by formatting arrays to text and parsing that text back: exact Base64 text
 * for byte arrays, round trips for nested and mixed arrays, and a null parse when an element is a
 * StringBuilder.
 */
package so.kernel.core.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;

import org.junit.jupiter.api.Test;

class ArrayFormatTest {

    @Test
    void base64TextIsTheOldEncodersOne() {
        // The text is signed: 76-character lines, platform separators, and a separator after a
        // full last line. A byte[n] is formatted as its 4-byte length and the n bytes.
        String ls = System.lineSeparator();
        ArrayFormat f = new ArrayFormat(byte.class);
        // 53 bytes plus the 4-byte length make 57 bytes, exactly one full 76-character line and
        // its separator; 54 bytes make 58, so one byte spills onto a second line as AA==.
        String s57 = f.format(new byte[53]);
        String s58 = f.format(new byte[54]);
        assertEquals("AAAANQ" + "A".repeat(70) + ls, s57);
        assertEquals("AAAANg" + "A".repeat(70) + ls + "AA==", s58);
        assertArrayEquals(new byte[53], (byte[]) f.parseObject(s57, new ParsePosition(0)));
        assertArrayEquals(new byte[54], (byte[]) f.parseObject(s58, new ParsePosition(0)));
    }

    @Test
    void arraysOfArraysAndOfSeveralObjectsComeBack() {
        Object[] values = {new String[] {"a", "b"}, new int[][] {{1}, {2, 3}},
            new Object[] {new int[] {4, 5}, "c", new BigDecimal("2.50"), new BigInteger[] {BigInteger.TEN}}};
        for (Object v : values) {
            // The formatter is built from the array's component type, so String, int[] and Object
            // each get their own instance.
            ArrayFormat f = new ArrayFormat(v.getClass().getComponentType());
            assertArrayEquals((Object[]) v, (Object[]) f.parseObject(f.format(v), new ParsePosition(0)));
        }
    }

    @Test
    void objectArraysRebuildOnlyValueClasses() {
        ArrayFormat f = new ArrayFormat(Object.class);
        String text = f.format(new Object[] {"a", new StringBuilder("b")});
        // A StringBuilder element makes parsing return null instead of an array.
        assertNull(f.parseObject(text, new ParsePosition(0)));
    }
}
