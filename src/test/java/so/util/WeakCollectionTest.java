package so.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class WeakCollectionTest {

    @Test
    void collectedElementReadsAsNullAndKeepsIndices() throws Exception {
        WeakCollection<Object> wc = new WeakCollection<>();
        Object first = new Object();
        Object last = new Object();
        wc.add(first);
        wc.add(new Object());
        wc.add(last);
        for (int i = 0; i < 50 && wc.get(1) != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(wc.get(1));
        assertEquals(3, wc.size());
        assertSame(first, wc.get(0));
        assertSame(last, wc.get(2));
        List<Object> seen = new ArrayList<>();
        for (Object o : wc) {
            seen.add(o);
        }
        assertEquals(Arrays.asList(first, null, last), seen);
    }
}
