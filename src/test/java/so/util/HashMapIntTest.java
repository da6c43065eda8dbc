package so.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class HashMapIntTest {

    @Test
    void matchesHashMapThroughGrowthAndRemoval() {
        HashMapInt<Integer> map = new HashMapInt<>();
        Map<Integer, Integer> ref = new HashMap<>();
        Random rnd = new Random(1);
        for (int n = 0; n < 200000; n++) {
            int key = rnd.nextInt(20000) - 10000;
            if (n < 60000 || rnd.nextBoolean()) {
                assertEquals(ref.put(key, n), map.put(key, n));
            } else {
                assertEquals(ref.remove(key), map.remove(key));
            }
        }
        assertEquals(ref.size(), map.size());
        for (int key = -10000; key < 10000; key++) {
            assertEquals(ref.get(key), map.get(key));
        }
        List<Integer> values = new ArrayList<>(map.values());
        List<Integer> expected = new ArrayList<>(ref.values());
        values.sort(null);
        expected.sort(null);
        assertEquals(expected, values);
    }
}
