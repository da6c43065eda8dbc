package so.aref;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class DateIntervalTest {

    private static DateInterval di(long start, Long end) {
        return new DateInterval(DateInterval.Type.DATETIME, new Date(start), end != null ? new Date(end) : null);
    }

    @Test
    void containsStartNotEndAndOpenEndReachesFuture() {
        DateInterval closed = di(100, 200L);
        assertFalse(closed.equals(new Date(99)));
        assertTrue(closed.equals(new Date(100)));
        assertTrue(closed.equals(new Date(199)));
        assertFalse(closed.equals(new Date(200)));
        DateInterval open = di(100, null);
        assertFalse(open.equals(new Date(99)));
        assertTrue(open.equals(new Date(Long.MAX_VALUE)));
    }

    @Test
    void sameBoundsAreTheSameSnapshotAndOrderIsByStart() {
        assertEquals(di(100, 200L), di(100, 200L));
        assertEquals(di(100, 200L).hashCode(), di(100, 200L).hashCode());
        assertEquals(di(100, null), di(100, null));
        assertNotEquals(di(100, 200L), di(100, null));
        assertNotEquals(di(100, 200L), di(100, 300L));

        List<DateInterval> list = new ArrayList<>(List.of(di(300, null), di(100, 200L), di(200, 300L)));
        Collections.sort(list);
        assertEquals(List.of(di(100, 200L), di(200, 300L), di(300, null)), list);
    }
}
