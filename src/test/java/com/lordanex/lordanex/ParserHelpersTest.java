/*
 * Checks ParserHelpers' byte-order and hex helpers on small arrays.
 */
package com.lordanex.lordanex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParserHelpersTest {
    @Test
    public void readsAndWritesLittleEndian() {
        byte[] b = new byte[10];
        ParserHelpers.setShorBE((short) 0x1234, b, 1);
        // The BE-named helpers write the low byte first: 0x1234 at offset 1 gives bytes 0x34 then
        // 0x12, and FE FF reads back as the negative short 0xFFFE.
        assertArrayEquals(new byte[]{0, 0x34, 0x12, 0, 0, 0, 0, 0, 0, 0}, b);
        assertEquals(0x1234, ParserHelpers.getShortBE(b, 1));
        assertEquals((short) 0xFFFE, ParserHelpers.getShortBE(new byte[]{(byte) 0xFE, (byte) 0xFF}, 0));

        ParserHelpers.setIntBE(0x89ABCDEF, b, 2);
        assertEquals(0x89ABCDEF, ParserHelpers.getIntBE(b, 2));
        // Again lowest byte first: 0xEF of the int, and later 0x08 of the long, lands at offset 2.
        assertEquals((byte) 0xEF, b[2]);

        ParserHelpers.setLongBE(0x0102030405060708L, b, 2);
        assertEquals(0x0102030405060708L, ParserHelpers.getLongBE(b, 2));
        assertEquals(0x08, b[2]);
        assertEquals(-1L, ParserHelpers.getLongBE(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1}, 0));
    }

    @Test
    public void hexStringsAreClippedToTheArray() {
        byte[] data = {0x0A, (byte) 0xFF, 0x00};
        assertEquals("0A FF 00", ParserHelpers.getHexString(data));
        // An end of 9, past the 3-byte array, is clipped, leaving bytes 1 and 2.
        assertEquals("FF 00", ParserHelpers.getHexString(data, 1, 9));
        assertEquals("0AFF", ParserHelpers.getHexStringNoSpaces(data, 0, 2));
        assertEquals("0AFF00", ParserHelpers.getHexStringNoSpaces(data));
    }
}
