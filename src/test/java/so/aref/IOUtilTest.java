package so.aref;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.BitSet;
import java.util.Date;

import org.junit.jupiter.api.Test;

class IOUtilTest {

    private static byte[] write(int type, Object value) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        IOUtil.writeObject(new DataOutputStream(b), type, value);
        return b.toByteArray();
    }

    private static Object read(int type, byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        Object o = IOUtil.readObject(in, type);
        assertEquals(-1, in.read(), "type " + type + " left bytes unread");
        return o;
    }

    @Test
    void everyTypeCodeRoundTripsAndFixedCodesKeepTheirLength() throws IOException {
        BitSet bits = new BitSet();
        bits.set(0);
        bits.set(17);
        Object[][] values = {
            {(byte) -5, (byte) 7}, {(short) -300, (short) 2}, {-70000, 1}, {-5000000000L, 1L},
            {1.5f, -0.25f}, {-2.75, 1e300}, {new BigInteger("-123456789012345678901234567890"), BigInteger.ONE},
            {new BigDecimal("-12345.6789"), BigDecimal.ZERO}, {true, false}, {'\u0119', 'a'},
            {new Date(3600000L), new Date(0)}, {new Date(-86400000L), new Date(1)}, {new Date(1234567890123L), new Date(2)},
            {new byte[]{1, 2, 3}, new byte[0]}, {"za\u017c\u00f3\u0142\u0107", ""}, {bits, new BitSet()}};
        for (int type = 0; type < 16; type++) {
            for (Object v : values[type]) {
                byte[] b = write(type, v);
                Object r = read(type, b);
                if (v instanceof byte[]) {
                    assertArrayEquals((byte[]) v, (byte[]) r);
                } else {
                    assertEquals(v, r, "type " + type);
                }
            }
            // fixed-size values are overwritten in place, so their length must not depend on the value
            if (type < 6 || type > 7 && type < 13) {
                assertEquals(write(type, values[type][0]).length, write(type, values[type][1]).length, "type " + type);
            }
        }
    }

    @Test
    void tableDefReadBackEqualsTheWrittenOne() throws IOException {
        AbstractTableDef def = new AbstractTableDef(new String[]{"CODE", "NAME", "FLAGS"}, new int[]{2, 14, 15},
                new boolean[]{true, true, false}, 1, true, 11) {
        };
        AbstractTableDef read = AbstractTableDef.getInstance(new ByteArrayInputStream(def.writeObject()));
        // a reopened table compares its stored definition with the server's to decide on a reset
        assertEquals(def, read);
        assertNotEquals(def, new AbstractTableDef(new String[]{"CODE", "NAME", "FLAGS"}, new int[]{2, 14, 15},
                new boolean[]{true, false, false}, 1, true, 11) {
        });
    }
}
