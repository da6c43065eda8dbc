/*
 * Maps int keys to values in three parallel arrays whose length is always a power of two, so a
 * slot index is hash & (length - 1). put updates in place when find locates the key, otherwise
 * grows the arrays if needed and stores through insert; remove closes the gap it leaves so later
 * probe chains stay unbroken.
 */
package so.util;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Map from primitive int keys to objects (open addressing, linear probing, backward-shift removal).
 * get and remove give null for a missing key. Not synchronized.
 */
public class HashMapInt<V> {

    private int[] keys = new int[16];
    private Object[] vals = new Object[16];
    private boolean[] used = new boolean[16];
    private int size;

    static int hash(int key) {
        // Multiplying spreads nearby keys apart, and the xor folds high bits into the low bits
        // that the mask keeps.
        int h = key * 0x9E3779B9;
        return h ^ (h >>> 16);
    }

    private int find(int key) {
        int mask = keys.length - 1;
        // The probe stops at the first unused slot; one always exists because put keeps the table
        // at most three quarters full.
        for (int i = hash(key) & mask; used[i]; i = (i + 1) & mask) {
            if (keys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    public V get(int key) {
        int i = find(key);
        return i < 0 ? null : (V) vals[i];
    }

    @SuppressWarnings("unchecked")
    public V put(int key, V value) {
        int i = find(key);
        if (i >= 0) {
            V old = (V) vals[i];
            vals[i] = value;
            return old;
        }
        // With 16 slots and size 12, 13 * 4 = 52 > 48, so the arrays double to 32 before the 13th
        // key goes in.
        if ((size + 1) * 4 > keys.length * 3) {
            int[] k = keys;
            Object[] v = vals;
            boolean[] u = used;
            keys = new int[k.length * 2];
            vals = new Object[k.length * 2];
            used = new boolean[k.length * 2];
            for (int j = 0; j < k.length; j++) {
                if (u[j]) {
                    // Every entry is placed again because the mask changes with the length; insert
                    // leaves size untouched.
                    insert(k[j], v[j]);
                }
            }
        }
        insert(key, value);
        size++;
        return null;
    }

    /**
     * Takes the first free slot without comparing keys, so callers must know the key is absent.
     */
    private void insert(int key, Object value) {
        int mask = keys.length - 1;
        int i = hash(key) & mask;
        while (used[i]) {
            i = (i + 1) & mask;
        }
        used[i] = true;
        keys[i] = key;
        vals[i] = value;
    }

    @SuppressWarnings("unchecked")
    public V remove(int key) {
        int i = find(key);
        if (i < 0) {
            return null;
        }
        V old = (V) vals[i];
        int mask = keys.length - 1;
        // Entries after the hole move back into it unless their home slot lies after the hole.
        for (int j = (i + 1) & mask; used[j]; j = (j + 1) & mask) {
            int home = hash(keys[j]) & mask;
            // With mask 15, a hole at 3 and an entry at 5, home 2 gives 3 >= 2 and the entry
            // moves; home 4 gives 1 < 2 and it stays.
            if (((j - home) & mask) >= ((j - i) & mask)) {
                keys[i] = keys[j];
                vals[i] = vals[j];
                i = j;
            }
        }
        // The last hole is freed; its key is left stale because used alone decides occupancy.
        used[i] = false;
        vals[i] = null;
        size--;
        return old;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        // Keys need no reset, and the arrays keep their grown length.
        Arrays.fill(used, false);
        Arrays.fill(vals, null);
        size = 0;
    }

    /** Read-only view of the values. */
    public Collection<V> values() {
        return new AbstractCollection<V>() {
            @Override
            public int size() {
                return size;
            }

            @Override
            public Iterator<V> iterator() {
                return new Iterator<V>() {
                    // pos equal to the array length means no entries remain.
                    private int pos = next(0);

                    private int next(int from) {
                        while (from < used.length && !used[from]) {
                            from++;
                        }
                        return from;
                    }

                    public boolean hasNext() {
                        return pos < used.length;
                    }

                    @SuppressWarnings("unchecked")
                    public V next() {
                        if (pos >= used.length) {
                            throw new NoSuchElementException();
                        }
                        V v = (V) vals[pos];
                        pos = next(pos + 1);
                        return v;
                    }
                };
            }
        };
    }
}
