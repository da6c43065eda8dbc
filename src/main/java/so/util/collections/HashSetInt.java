/*
 * Stores ints in two parallel arrays, keys and used flags, whose length stays a power of two so a
 * hash can be masked to a slot. add looks the value up first, doubles the table when the load
 * would pass three quarters, then probes to the first free slot. remove closes the gap by shifting
 * later entries back, so find's probe runs never contain a hole. toArray, toString and clone read
 * under the same lock as the writers.
 */
package so.util.collections;

import java.io.Serializable;
import java.util.Arrays;
import java.util.NoSuchElementException;

import so.kernel.core.db.utl.IteratorInt;

/**
 * Set of primitive ints (open addressing, linear probing, backward-shift removal). Methods lock
 * the set, as its writers do; the iterator reads the live table without a lock.
 */
public class HashSetInt implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Slot i holds a key only while used[i] is true; keys of free slots are ignored.
     */
    private int[] keys = new int[16];
    private boolean[] used = new boolean[16];
    private int size;

    private static int hash(int key) {
        // Multiplies, then XORs the high half into the low half, so the masked low bits depend on
        // every bit of the key.
        int h = key * 0x9E3779B9;
        return h ^ (h >>> 16);
    }

    private int find(int v) {
        int mask = keys.length - 1;
        // Stops at the first free slot; the load limit keeps a free slot in the table, so the loop
        // ends.
        for (int i = hash(v) & mask; used[i]; i = (i + 1) & mask) {
            if (keys[i] == v) {
                return i;
            }
        }
        return -1;
    }

    private void insert(int v) {
        int mask = keys.length - 1;
        int i = hash(v) & mask;
        while (used[i]) {
            i = (i + 1) & mask;
        }
        used[i] = true;
        keys[i] = v;
    }

    public synchronized boolean add(int v) {
        if (find(v) >= 0) {
            return false;
        }
        // With 16 slots the 12th element still fits (12*4=48, not above 48); the 13th gives 52 >
        // 48, so the table grows to 32 and every used slot is re-placed before inserting.
        if ((size + 1) * 4 > keys.length * 3) {
            int[] k = keys;
            boolean[] u = used;
            keys = new int[k.length * 2];
            used = new boolean[k.length * 2];
            for (int j = 0; j < k.length; j++) {
                if (u[j]) {
                    // insert writes into the new arrays assigned above; size stays as it is
                    // because the same elements are only re-placed.
                    insert(k[j]);
                }
            }
        }
        insert(v);
        size++;
        return true;
    }

    public synchronized boolean remove(int v) {
        int i = find(v);
        if (i < 0) {
            return false;
        }
        int mask = keys.length - 1;
        // Entries after the hole move back into it unless their home slot lies after the hole.
        for (int j = (i + 1) & mask; used[j]; j = (j + 1) & mask) {
            int home = hash(keys[j]) & mask;
            // Compares the distance from the entry's home slot to j with the distance from the
            // hole to j; with mask 15, hole 3 and entry at 5, home 4 stays put (1 < 2), home 2
            // moves into slot 3 (3 >= 2) and slot 5 becomes the hole.
            if (((j - home) & mask) >= ((j - i) & mask)) {
                keys[i] = keys[j];
                i = j;
            }
        }
        // Frees the last hole left after the shifts.
        used[i] = false;
        size--;
        return true;
    }

    public synchronized boolean contains(int v) {
        return find(v) >= 0;
    }

    public synchronized int size() {
        return size;
    }

    public synchronized void clear() {
        // Keys stay in the array; only the used flags decide membership.
        Arrays.fill(used, false);
        size = 0;
    }

    public IteratorInt iterator() {
        return new IteratorInt() {
            private int pos = skip(0);

            private int skip(int from) {
                boolean[] u = used;
                while (from < u.length && !u[from]) {
                    from++;
                }
                return from;
            }

            public boolean hasNext() {
                return pos < used.length;
            }

            public int next() {
                int[] k = keys;
                if (pos >= k.length) {
                    throw new NoSuchElementException();
                }
                int v = k[pos];
                pos = skip(pos + 1);
                return v;
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public synchronized int[] toArray() {
        int[] a = new int[size];
        // n counts filled slots; size equals the number of used slots, so the array is filled
        // exactly.
        for (int i = 0, n = 0; i < keys.length; i++) {
            if (used[i]) {
                a[n++] = keys[i];
            }
        }
        return a;
    }

    @Override
    public synchronized Object clone() {
        try {
            HashSetInt c = (HashSetInt) super.clone();
            // super.clone copies size but shares the arrays, so both are copied to make the clone
            // independent.
            c.keys = keys.clone();
            c.used = used.clone();
            return c;
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex);
        }
    }

    @Override
    public synchronized String toString() {
        return Arrays.toString(toArray());
    }
}
