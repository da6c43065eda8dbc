package so.util.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

import so.kernel.core.db.utl.IteratorInt;

class HashSetIntTest {

    @Test
    void matchesHashSetThroughGrowthAndRemoval() {
        HashSetInt set = new HashSetInt();
        Set<Integer> ref = new HashSet<>();
        Random rnd = new Random(2);
        for (int n = 0; n < 200000; n++) {
            int v = rnd.nextInt(20000) - 10000;
            if (n < 60000 || rnd.nextBoolean()) {
                assertEquals(ref.add(v), set.add(v));
            } else {
                assertEquals(ref.remove(v), set.remove(v));
            }
        }
        assertEquals(ref.size(), set.size());
        for (int v = -10000; v < 10000; v++) {
            assertEquals(ref.contains(v), set.contains(v));
        }
        int[] expected = ref.stream().mapToInt(Integer::intValue).sorted().toArray();
        int[] array = set.toArray();
        Arrays.sort(array);
        assertEquals(Arrays.toString(expected), Arrays.toString(array));
        int[] iterated = new int[set.size()];
        int n = 0;
        for (IteratorInt it = set.iterator(); it.hasNext();) {
            iterated[n++] = it.next();
        }
        Arrays.sort(iterated);
        assertEquals(Arrays.toString(expected), Arrays.toString(iterated));

        HashSetInt copy = (HashSetInt) set.clone();
        copy.clear();
        assertEquals(ref.size(), set.size());
        assertFalse(copy.contains(expected[0]));
    }
}
