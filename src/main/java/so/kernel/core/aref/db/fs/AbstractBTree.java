/*
 * Keeps an order-statistic B-tree of key and int-value entries. Each node holds up to N sorted
 * entries and N + 1 children, and nodesCount caches the entry total of each child subtree, so a
 * position can be found, counted or deleted by summing counts on the way down. Inserts descend
 * below a leaf and push splits upward through one-slot out-arrays. Deletes remove from a leaf or
 * swap in the predecessor, then borrow from or merge with a sibling on underflow. Subclasses
 * supply key caching and are told through hooks about root changes, moved or added entries, freed
 * nodes and, through a per-node use counter, when a node's keys are being read. Sorted input can
 * also be built bottom-up, and the tree can be dumped to text, rebuilt from that text and checked.
 */
package so.kernel.core.aref.db.fs;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

/**
 * Subclasses decide how keys are stored and cached and when nodes may be released; this class
 * keeps the tree shape, the subtree counts and all searching.
 */
public abstract class AbstractBTree {

    /**
     * Result codes of the delete routines: SUCCESS means the node still has enough entries, FAIL
     * that the key was not found, and UNDERFLOW that the caller must rebalance the node or, at the
     * root, replace it.
     */
    private static final int SUCCESS = 0;
    private static final int FAIL = 1;
    private static final int UNDERFLOW = 2;

    /**
     * Maximum entries per node; the child arrays hold N + 1 slots. A non-root node counts as
     * underflowed below N / 2 entries, so with N = 5 the minimum is 2.
     */
    private final int N;
    /**
     * Null for an empty tree; a root is created by the first insert, a copy or initialize.
     */
    protected Node root = null;

    /**
     * Called when a node's use counter rises from zero, while its keys are about to be read;
     * permitFree is called when the counter falls back to zero.
     */
    protected abstract void forbidFree(Node nid);

    protected abstract void permitFree(Node nid);

    /**
     * Called by Entry.startUsing after each single insert, to swap the entry's key for a cached
     * form derived from key and value.
     */
    protected abstract Key createCachedKey(Key key, int val);

    /**
     * Used by the value-only Entry constructor, so bulk-built and copied entries take their keys
     * from the subclass.
     */
    protected abstract Key createCachedKey(int val);

    /**
     * createEntry uses this for any key that is not a plain KeyImpl when copying into another
     * tree.
     */
    protected abstract Key cloneKey(Key key, int val);

    /**
     * Told after the root object is replaced: insert passes the old and new root, while the delete
     * paths pass null as the old root.
     */
    protected abstract void changeRoot(final Node oldRoot, final Node newRoot);

    /**
     * Called on the right-hand node after a merge has emptied it into its left sibling.
     */
    protected abstract void freeNode(final Node nid);

    /**
     * entryMoved and entriesMoved fire only when the source or destination node is the root;
     * entryAdded fires on every setEntry.
     */
    protected abstract void entryMoved(final Node src, final Node dst, final Entry entry);

    protected abstract void entryAdded(final Node dst, final Entry entry);

    protected abstract void entriesMoved(final Node src, final Node dst, final int start, final int end);

    /**
     * N must be at least 2, so that N / 2 gives every non-root node a minimum of at least one
     * entry.
     */
    public AbstractBTree(final int N) {
        if (N <= 1) {
            throw new IllegalArgumentException("N > 1. Now N=" + N);
        }
        this.N = N;
    }


    /*PUBLIC*********************************************************/
    /**
     * Simple iterator to iterate on values of tree.
     */
    public IntIterator valueIterator() {
        // The one-slot arrays are the cursor shared by every next() call; position -1 on the root
        // makes the first step descend to the leftmost leaf.
        final Node[] n = new AbstractBTree.Node[]{root};
        final int[] pos = new int[]{-1};
        return new IntIterator() {

            // cursor counts the returned values minus one, so it is -1 before the first next();
            // current keeps the last value returned.
            int cursor = -1;
            int current = -1;

            // size() is recomputed from the root counts on each call, so inserts or deletes made
            // during iteration change it.
            @Override
            public int size() {
                return AbstractBTree.this.size();
            }

            @Override
            public int cursor() {
                return cursor;
            }

            // Advances in key order. Once the walk is exhausted, cursor is forced to size, so
            // current() fails from then on.
            @Override
            public int next() {
                if (AbstractBTree.this.next(n, pos)) {
                    current = n[0].getEntry(pos[0]).val;
                    cursor++;
                    return current;
                } else {
                    int c = cursor;
                    cursor = size();
                    throw new ArrayIndexOutOfBoundsException("cursor=" + c + " size" + cursor);
                }
            }

            // Valid only after a successful next(): a cursor of -1 before the first call fails,
            // and so does a cursor of size once the walk is exhausted.
            @Override
            public int current() {
                // The check compares the position against size.
                if (cursor >= 0 && cursor < size()) {
                    return current;
                } else {
                    throw new ArrayIndexOutOfBoundsException();
                }
            }
        };
    }

    /**
     * When this tree is empty, the whole structure of tree is duplicated with its shape and
     * counts. Otherwise every entry of tree is inserted one by one in key order. In both cases the
     * keys are rebuilt through this tree's createEntry.
     */
    public void addAll(final AbstractBTree tree) {
        if (root == null) {
            tree.copyTo(this);
        } else {
            tree.addAllImpl(this, tree.root);
        }
    }

    /**
     * Runs on the source tree and visits root in order: child i before entry i, and the last child
     * after all entries; a node whose first child is null is a leaf. Each visited entry is
     * recreated in the destination and inserted there, so the destination rebalances itself.
     */
    private void addAllImpl(final AbstractBTree tree, final Node root) {
        if (root == null) {
            return;
        }
        if (root.nodes[0] == null) {
            for (int i = 0; i < root.n; i++) {
                Entry e = root.getEntry(i);
                Entry e1 = tree.createEntry(e.key, e.val);
                tree.insert(e1);
            }
        } else {
            for (int i = 0; i < root.n; i++) {
                addAllImpl(tree, root.nodes[i]);
                Entry e = root.getEntry(i);
                Entry e1 = tree.createEntry(e.key, e.val);
                tree.insert(e1);
            }
            addAllImpl(tree, root.nodes[root.n]);
        }
    }


    /**
     * Same as addAll, but any value found as a key in subs is replaced by the mapped value; values
     * absent from subs are kept.
     */
    public void addAll(final AbstractBTree tree, final Map<Integer, Integer> subs) {
        if (root == null) {
            tree.copyTo(this, subs);
        } else {
            tree.addAllImpl(this, subs, tree.root);
        }
    }

    /**
     * Same as addAll, but pad is subtracted from every value, so value 10 with pad 3 becomes 7.
     */
    public void addAll(final AbstractBTree tree, final int pad) {
        if (root == null) {
            tree.copyTo(this, pad);
        } else {
            tree.addAllImpl(this, pad, tree.root);
        }
    }

    /**
     * Example: with subs {5 -> 9}, an entry valued 5 is inserted with 9, and one valued 6 keeps 6.
     */
    private void addAllImpl(final AbstractBTree tree, final Map<Integer, Integer> subs, final Node root) {
        if (root == null) {
            return;
        }
        if (root.nodes[0] == null) {
            for (int i = 0; i < root.n; i++) {
                Entry e = root.getEntry(i);
                Integer a = subs.get(e.val);
                int val = a == null ? e.val : a;
                Entry e1 = tree.createEntry(e.key, val);
                tree.insert(e1);
            }
        } else {
            for (int i = 0; i < root.n; i++) {
                addAllImpl(tree, subs, root.nodes[i]);
                Entry e = root.getEntry(i);
                Integer a = subs.get(e.val);
                int val = a == null ? e.val : a;
                Entry e1 = tree.createEntry(e.key, val);
                tree.insert(e1);
            }
            addAllImpl(tree, subs, root.nodes[root.n]);
        }
    }

    /**
     * Only the value is shifted down by pad before the insert; the key is still taken from the
     * source entry.
     */
    private void addAllImpl(final AbstractBTree tree, final int pad, final Node root) {
        if (root == null) {
            return;
        }
        if (root.nodes[0] == null) {
            for (int i = 0; i < root.n; i++) {
                Entry e = root.getEntry(i);
                int val = e.val - pad;
                Entry e1 = tree.createEntry(e.key, val);
                tree.insert(e1);
            }
        } else {
            for (int i = 0; i < root.n; i++) {
                addAllImpl(tree, pad, root.nodes[i]);
                Entry e = root.getEntry(i);
                int val = e.val - pad;
                Entry e1 = tree.createEntry(e.key, val);
                tree.insert(e1);
            }
            addAllImpl(tree, pad, root.nodes[root.n]);
        }
    }

    /**
     * Discards whatever tree held, then mirrors this tree node for node. nodesCount values are
     * copied rather than recomputed, and neither changeRoot nor the entry hooks are called on
     * tree.
     */
    public void copyTo(AbstractBTree tree) {
        tree.root = null;
        if (root == null) {
            return;
        }
        tree.root = tree.createNewNode();
        copyToImpl(tree, root, tree.root);
    }

    /**
     * Variant of copyTo that maps values through subs and keeps unmapped ones.
     */
    public void copyTo(AbstractBTree tree, Map<Integer, Integer> subs) {
        tree.root = null;
        if (root == null) {
            return;
        }
        tree.root = tree.createNewNode();
        copyToImpl(tree, root, tree.root, subs);
    }

    /**
     * Variant of copyTo that subtracts pad from every value.
     */
    public void copyTo(AbstractBTree tree, int pad) {
        tree.root = null;
        if (root == null) {
            return;
        }
        tree.root = tree.createNewNode();
        copyToImpl(tree, root, tree.root, pad);
    }

    /**
     * A KeyImpl key is unwrapped and rewrapped, so the copy holds its own KeyImpl around the same
     * key object; other keys go through cloneKey with the possibly changed value. The Entry(int)
     * constructor first asks createCachedKey, and that key is then overwritten here.
     */
    private Entry createEntry(final Key key, final int val) {
        Key key1;
        if (key instanceof AbstractBTree.KeyImpl) {
            key1 = new AbstractBTree.KeyImpl(key.get(null, val));
        } else {
            key1 = cloneKey(key, val);
        }
        Entry e = new AbstractBTree.Entry(val);
        e.key = key1;
        return e;
    }

    /**
     * src and dst are built with the same shape. Each child slot 0..n gets a fresh node whose
     * parent and reverse-index mapping are set directly, and whose count is copied from src. dst.n
     * is set last, after all entries and children are in place.
     */
    private void copyToImpl(final AbstractBTree tree, final Node src, final Node dst) {
        if (src.getNode(0) == null) {
            for (int i = 0; i < src.getN(); i++) {
                Entry e = src.getEntry(i);
                AbstractBTree.Entry e1 = tree.createEntry(e.key, e.val);
                dst.entry[i] = e1;
            }
            dst.n = src.n;
        } else {
            for (int i = 0; i < src.getN(); i++) {
                Entry e = src.getEntry(i);
                AbstractBTree.Entry e1 = tree.createEntry(e.key, e.val);
                dst.entry[i] = e1;
                Node n = src.getNode(i);
                Node n1 = tree.createNewNode();
                n1.parent = dst;
                dst.nodes[i] = n1;
                dst.indexOfNodes.put(n1, i);
                dst.nodesCount[i] = src.nodesCount[i];
                copyToImpl(tree, n, n1);
            }
            Node n = src.getNode(src.n);
            Node n1 = tree.createNewNode();
            n1.parent = dst;
            dst.nodes[src.n] = n1;
            dst.indexOfNodes.put(n1, src.n);
            dst.nodesCount[src.n] = src.nodesCount[src.n];
            copyToImpl(tree, n, n1);
            dst.n = src.n;
        }
    }

    /**
     * Same mirroring as the plain copyToImpl, with each value mapped through subs first.
     */
    private void copyToImpl(final AbstractBTree tree, final Node src, final Node dst, final Map<Integer, Integer> subs) {
        if (src.getNode(0) == null) {
            for (int i = 0; i < src.getN(); i++) {
                Entry e = src.getEntry(i);
                Integer a = subs.get(e.val);
                int val = a == null ? e.val : a;
                AbstractBTree.Entry e1 = tree.createEntry(e.key, val);
                dst.entry[i] = e1;
            }
            dst.n = src.n;
        } else {
            for (int i = 0; i < src.getN(); i++) {
                Entry e = src.getEntry(i);
                Integer a = subs.get(e.val);
                int val = a == null ? e.val : a;
                AbstractBTree.Entry e1 = tree.createEntry(e.key, val);
                dst.entry[i] = e1;
                Node n = src.getNode(i);
                Node n1 = tree.createNewNode();
                n1.parent = dst;
                dst.nodes[i] = n1;
                dst.indexOfNodes.put(n1, i);
                dst.nodesCount[i] = src.nodesCount[i];
                copyToImpl(tree, n, n1, subs);
            }
            Node n = src.getNode(src.n);
            Node n1 = tree.createNewNode();
            n1.parent = dst;
            dst.nodes[src.n] = n1;
            dst.indexOfNodes.put(n1, src.n);
            dst.nodesCount[src.n] = src.nodesCount[src.n];
            copyToImpl(tree, n, n1, subs);
            dst.n = src.n;
        }
    }

    /**
     * Same mirroring as the plain copyToImpl, with pad subtracted from each value first.
     */
    private void copyToImpl(final AbstractBTree tree, final Node src, final Node dst, final int pad) {
        if (src.getNode(0) == null) {
            for (int i = 0; i < src.getN(); i++) {
                Entry e = src.getEntry(i);
                int val = e.val - pad;
                AbstractBTree.Entry e1 = tree.createEntry(e.key, val);
                dst.entry[i] = e1;
            }
            dst.n = src.n;
        } else {
            for (int i = 0; i < src.getN(); i++) {
                Entry e = src.getEntry(i);
                int val = e.val - pad;
                AbstractBTree.Entry e1 = tree.createEntry(e.key, val);
                dst.entry[i] = e1;
                Node n = src.getNode(i);
                Node n1 = tree.createNewNode();
                n1.parent = dst;
                dst.nodes[i] = n1;
                dst.indexOfNodes.put(n1, i);
                dst.nodesCount[i] = src.nodesCount[i];
                copyToImpl(tree, n, n1, pad);
            }
            Node n = src.getNode(src.n);
            Node n1 = tree.createNewNode();
            n1.parent = dst;
            dst.nodes[src.n] = n1;
            dst.indexOfNodes.put(n1, src.n);
            dst.nodesCount[src.n] = src.nodesCount[src.n];
            copyToImpl(tree, n, n1, pad);
            dst.n = src.n;
        }
    }


    /**
     * Counts entries by summing the root's cached child counts plus its own entries, without
     * visiting the subtrees; an empty root node counts as zero.
     */
    public int size() {
        if (root == null || root.n == 0) {
            return 0;
        }
        return computeNodeCount(root);
    }

    /*PRIVATE UTILS********************************************/
    /**
     * Compares two entries by value.
     */
    private boolean eq(Entry e1, Entry e2) {
        return e1.equals(e2);
    }

    /**
     * Nulls sort before every non-null key. Other keys must be mutually Comparable, or the cast
     * throws ClassCastException.
     */
    protected int compare(Object a, Object b) {
        if (a == null) {
            return b == null ? 0 : -1;
        } else if (b == null) {
            return 1;
        } else {
            return ((Comparable) a).compareTo(b);
        }
    }

    /**
     * Binary search on the keys of <code>root</code> for <code>key</code>.
     * @param root
     * @param key
     * @return "The index of the search key, if it is contained in the array;
     *             otherwise, <tt>(-(<i>insertion point</i>) - 1)</tt>.  The
     *             <i>insertion point</i> is defined as the point at which the
     *             key would be inserted into the array: the index of the first
     *             element greater than the key, or <tt>a.length</tt> if all
     *             elements in the array are less than the specified key.  Note
     *             that this guarantees that the return value will be &gt;= 0 if
     *             and only if the key is found."
     */
    private int binarySearch(Node root, final Object key) {
        // Keys are read through getKey, so a subclass key may be resolved here; callers wrap the
        // search in startUsingKeys and stopUsingKeys. Example: keys [10, 20, 30] and key 25 end
        // with low = 2 and return -3.
        int low = 0;
        int high = root.getN() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int cmp = compare(root.getKey(mid), key);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp <= 0) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        return -(low + 1);  // not found.
    }

    /**
     * Steps left past equal keys inside this node only; duplicates in the child to the left are
     * not seen. Example: keys [5, 7, 7, 7, 9] and key 7 give 1.
     */
    private int binarySearchFirst(Node root, final Object key) {
        int index = binarySearch(root, key);
        if (index < 0) {
            return index;
        }
        for (; index > 0 && compare(root.getKey(index - 1), key) == 0; index--) {
        }
        return index;
    }

    /**
     * Mirror of binarySearchFirst: for keys [5, 7, 7, 7, 9] and key 7 it gives 3.
     */
    private int binarySearchLast(Node root, final Object key) {
        int index = binarySearch(root, key);
        if (index < 0) {
            return index;
        }
        for (; index + 1 < root.getN() && compare(root.getKey(index + 1), key) == 0; index++) {
        }
        return index;
    }

    /**
     * Returns the raw hit and fills rval with the first and last index of the run of equal keys in
     * this node, so [5, 7, 7, 7, 9] and key 7 give rval = {1, 3}. rval is untouched on a miss.
     */
    private int binarySearchBetween(Node root, final Object key, int[] rval) {
        int index = binarySearch(root, key);
        if (index < 0) {
            return index;
        }
        int mindex = index;
        for (; index > 0 && compare(root.getKey(index - 1), key) == 0; index--) {
        }
        rval[0] = index;
        for (index = mindex; index + 1 < root.getN() && compare(root.getKey(index + 1), key) == 0; index++) {
        }
        rval[1] = index;
        return mindex;
    }

    /**
     * Entry total of a subtree, taken from one level of cached counts. A root with n = 2 and
     * counts [3, 4, 5] gives 3 + 1 + 4 + 1 + 5 = 14.
     */
    private int computeNodeCount(final Node root) {
        if (root == null || root.getN() == 0) {
            return 0;
        }

        int count = 0;
        int n = root.getN();
        for (int i = 0; i < n; i++) {
            count += root.getNodesCount(i);
            count++;
        }
        count += root.getNodesCount(n);
        return count;
    }

    /**
     * Inserts an entry into the subtree of a node.
     * If the node is full it is split; the new right node is returned through x
     * and the middle entry through y, so the parent can take them.
     *
     * @param root node to insert into
     * @param e    new entry
     * @param x    new node that the parent must take
     * @param y    entry that the parent must take
     * @return true if added and false if the parent must take x and y
     */
    private boolean insertImpl(final Node root, final Entry e, Node[] x, Entry[] y) {
        // A null node stands for the empty slot below a leaf. It hands the entry itself back with
        // no new child, so the leaf above inserts it through the same put-up code used for split
        // results. The first equal key is chosen, so a new duplicate goes into the subtree left of
        // the existing equal keys.
        if (root == null) {
            x[0] = null;
            y[0] = e;
            return false;
        }
        // The node's keys are read only during the search, so the use counter is held just for
        // that span and released in finally, even if compare throws.
        root.startUsingKeys();
        int index;
        try {
            index = binarySearchFirst(root, e.getKey());
        } finally {
            root.stopUsingKeys();
        }
        // On a miss, -(index + 1) turns the binarySearch result back into the insertion point.
        if (index >= 0) {
            return insertImpl(root, index, e, x, y);
        } else {
            index = -(index + 1);
            return insertImpl(root, index, e, x, y);
        }
    }

    /**
     * After the child call, either the child absorbed the entry and only its count is refreshed,
     * or x[0] and y[0] carry a separator and a new right child to be placed at index and index +
     * 1.
     */
    private boolean insertImpl(final Node root, int index, final Entry e, Node[] x, Entry[] y) {
        if (insertImpl(root.getNode(index), e, x, y)) {
            root.setNodesCount(index, computeNodeCount(root.getNode(index)));
            return true;
        }
        int n = root.getN();
        // With room left, slots from index up move one place right; then the separator and its
        // right child are stored, and both neighbouring counts are recomputed.
        if (n < N) {// put up
            root.shiftUp(index, n);
            root.setEntry(index, y[0]);
            root.setNode(index + 1, x[0]);
            root.incN();
            root.setNodesCount(index, computeNodeCount(root.getNode(index)));
            root.setNodesCount(index + 1, computeNodeCount(root.getNode(index + 1)));
            return true;
        } // too large. split id of m elements into id with (m-1) / 2 d elements, [m/2] d element and middle element
        // The node is full, so the N existing entries plus the new one make N + 1. If the new one
        // falls before the end, the last entry, the last child and its count are set aside as the
        // final item, and the rest shift to make room. Otherwise the new entry and child
        // themselves are the final item, with count -1 meaning compute later.
        Node nFinal = x[0];
        Entry eFinal = y[0];
        int ncFinal = -1;
        if (index < N) {
            eFinal = root.getEntry(N - 1);
            nFinal = root.getNode(N);
            ncFinal = root.getNodesCount(N);

            root.shiftUp(index, N - 1);
            root.setEntry(index, y[0]);
            root.setNode(index + 1, x[0]);
            root.setNodesCount(index, computeNodeCount(root.getNode(index)));
            root.setNodesCount(index + 1, computeNodeCount(root.getNode(index + 1)));
        } else {
            // The new entry goes last, so only the child it descended into needs its count
            // refreshed.
            root.setNodesCount(index, computeNodeCount(root.getNode(index)));
        }
// SPLIT INTO 2 NODES
        Node nNode = createNewNode();
        // h = N / 2 entries stay, entry h rises to the parent, and the rest plus the final item go
        // right. With N = 4: 2 stay, 1 rises, 2 move. With N = 5: 2 stay, 1 rises, 3 move.
        int h = N / 2; // [m / 2]
        // move takes entries h + 1 onward with their children and leaves root.n = h, so entry h
        // sits just past the kept range.
        nNode.move(root, h + 1);
        n = nNode.getN();
        nNode.setEntry(n, eFinal);
        nNode.setNode(n + 1, nFinal);
        nNode.setNodesCount(n + 1, ncFinal);
        nNode.incN();
        n++;
        // A count of -1 marks a final child whose size was not known before the split; it is
        // computed once the child is in its new slot.
        if (nNode.getNodesCount(n) == -1) {
            nNode.setNodesCount(n, computeNodeCount(nNode.getNode(n)));
        }

        // Returning false makes the parent, or insert() at the top, place the separator y[0] and
        // the new right node x[0].
        x[0] = nNode;
        y[0] = root.getEntry(root.getN());
        return false;
    }

    /**
     * Inserts a key with its value.
     */
    public void insert(Object key, int val) {
        // The key is wrapped in a KeyImpl first; Entry.startUsing later lets the subclass replace
        // it with a cached key.
        insert(new Entry(key, val));
    }

    /**
     * When the old root splits, or when the tree is empty and insertImpl(null) returns the entry
     * itself, a new root is built holding one separator between the old root and the new node. For
     * an empty tree both children are null, so the new root is a one-entry leaf. The key is
     * swapped for its cached form only after the entry is in the tree.
     */
    private void insert(final Entry e) {
        Node[] a = new Node[1];
        Entry[] b = new Entry[1];
        if (!insertImpl(root, e, a, b)) {
            Node oldRoot = root;
            root = createNewNode();
            root.setNode(0, oldRoot);
            root.setNodesCount(0, computeNodeCount(oldRoot));
            root.setEntry(0, b[0]);
            root.setNode(1, a[0]);
            root.setNodesCount(1, computeNodeCount(a[0]));
            root.setN(1);
            changeRoot(oldRoot, root);
        }
        e.startUsing();
    }

    /**
     * Removes entry index from a leaf and reports underflow when fewer than N / 2 entries remain,
     * or none at all for the tree root. Example: with N = 4, a leaf of 2 dropping to 1 gives
     * UNDERFLOW, while a root leaf of 2 dropping to 1 gives SUCCESS. A negative index means the
     * key was not found.
     */
    private int deleteLeafImpl(final Node root, final int index) {
        if (index < 0) {
            return FAIL;
        }
        int minN = N / 2;
        Entry entry = root.getEntry(index);
        entry.remove();
        // shiftDown(index + 1) closes the gap at index and decrements n.
        root.shiftDown(index + 1);
        minN = root == this.root ? 1 : minN;
        return (root.getN() >= minN) ? SUCCESS : UNDERFLOW;
    }

    /**
     * Fixes underflow of root.nodes[index].
     */
    private int fixUnderflow(final Node root, final int index) {
        // root.nodes[index] has too few entries. The repair tries, in order: borrowing from the
        // left sibling, borrowing from the right sibling, and merging with a neighbour, which
        // removes one separator from root and may underflow root in turn. A sibling can lend only
        // when it holds more than N / 2 entries.
        int minN = N / 2;
        // Rotate right: the separator moves down to the front of the short node, the left
        // sibling's last child becomes its first child, and the left sibling's last entry becomes
        // the new separator.
        if (index > 0 && root.getNode(index - 1).getN() > minN) {
            int p = index - 1;
            Node nodeL = root.getNode(p);
            Node nodeR = root.getNode(p + 1);
            // shiftUp opens slot 0 and needs the short node to have room for one more entry, which
            // its underflow guarantees.
            nodeR.shiftUp(0);
            nodeR.setEntry(0, root.getEntry(p));
            nodeR.copyNode(0, nodeL, nodeL.getN());
            root.setEntry(p, nodeL.getEntry(nodeL.getN() - 1));
            nodeL.decN();
            root.setNodesCount(p, computeNodeCount(nodeL));
            root.setNodesCount(p + 1, computeNodeCount(nodeR));
            return SUCCESS;
        } else if (index < root.getN() && root.getNode(index + 1).getN() > minN) {
            int p = index;
            Node nodeL = root.getNode(p);
            Node nodeR = root.getNode(p + 1);
            nodeL.copyEntry(nodeL.getN(), root, p);
            nodeL.copyNode(nodeL.getN() + 1, nodeR, 0);
            root.copyEntry(p, nodeR, 0);
            nodeR.shiftDown(1);
            nodeL.incN();
            root.setNodesCount(p, computeNodeCount(nodeL));
            root.setNodesCount(p + 1, computeNodeCount(nodeR));
            return SUCCESS;
        } else { //unite: choose left id else right
            int p;
            if (index > 0) {
                p = index - 1;
            } else if (index < root.n) {
                p = index;
            } else {
                // Reached only when root has no entries, so there is no pair to merge.
                throw new Error();
            }
            //p<=>(x.nodes[p]=l,x.nodes[p+1]=r,p)
            Node left = root.getNode(p);
            Node right = root.getNode(p + 1);
           //u=l.n+r.n+1=mn
            int leftN = left.getN();
            left.copyEntry(leftN, root, p);
            int rightN = right.getN();
            for (int i = 0; i < rightN; i++) {
                left.copyEntry(leftN + i + 1, right, i);
                left.copyNode(leftN + i + 1, right, i);
            }
            left.copyNode(leftN + rightN + 1, right, rightN);
            left.setN(leftN + right.getN() + 1);
            // Pointing slot p + 1 at the merged node first means that the following shiftDown,
            // which removes separator p and one child slot, leaves the merged node in slot p.
            root.setNode(p + 1, left);
            root.shiftDown(p + 1);
            root.setNodesCount(p, computeNodeCount(root.getNode(p)));
            freeNode(right);
        }
        // The result depends only on the parent's own size, with 1 as the minimum for the tree
        // root.
        minN = root == this.root ? 1 : minN;
        return (root.getN() >= minN) ? SUCCESS : UNDERFLOW;
    }

    private int deleteImpl(final Node root, final Object key) {
        if (root == null) {
            return FAIL;
        }
        int index = binarySearchFirst(root, key);
        root.startUsingKeys();
        try {
            index = binarySearchFirst(root, key);
        } finally {
            root.stopUsingKeys();
        }
        return deleteImpl(root, index, key);
    }

    /**
     * There are three cases. A leaf deletes directly. An internal hit replaces entry index with
     * its in-order predecessor, the last entry of the rightmost leaf under child index, and
     * repairs upward from that leaf. A miss recurses into the child at the insertion point and
     * repairs that child if it underflowed. key is used only for that recursive search, so
     * index-based callers pass null.
     */
    private int deleteImpl(final Node root, final int index, final Object key) {
        if (root.getNode(0) == null) {
            return deleteLeafImpl(root, index);
        } else if (index >= 0) {
            Entry entry = root.getEntry(index);
            entry.remove();
            Node p;
            p = root.getNode(index);
            // The predecessor is found by following the last child down to a leaf.
            while (p.getNode(p.getN()) != null) {
                p = p.getNode(p.getN());
            }
            root.copyEntry(index, p, p.getN() - 1);
            int minN = N / 2;
            p.decN();
            // The leaf lost one entry. Walking back up toward root, each node on that rightmost
            // path gets its last child count lowered by one and is repaired at slot n while
            // underflow persists; above that point the path only has its counts lowered.
            int code = p.n < minN ? UNDERFLOW : SUCCESS;
            p = p.getParent();
            while (code == UNDERFLOW && p != root) {
                p.setNodesCount(p.getN(), p.getNodesCount(p.getN()) - 1);
                code = fixUnderflow(p, p.n);
                p = p.getParent();
            }
            for (; p != root; p = p.getParent()) {
                p.setNodesCount(p.getN(), p.getNodesCount(p.getN()) - 1);
            }
            // Child index of root lost the predecessor entry, so its count drops by one before any
            // repair at this level.
            root.setNodesCount(index, root.getNodesCount(index) - 1);
            if (code == UNDERFLOW) {
                code = fixUnderflow(root, index);
            }
            return code;
        } else { //not isLeaf
            // On a miss the key can only lie in the child at the insertion point. Its count is
            // lowered on success, while fixUnderflow recomputes counts itself after a repair.
            int index1 = -(index + 1);
            int code = deleteImpl(root.getNode(index1), key);
            if (code == SUCCESS) {
                root.setNodesCount(index1, root.getNodesCount(index1) - 1);
            } else if (code == UNDERFLOW) {
                code = fixUnderflow(root, index1);
            } else {
                return FAIL;
            }
            return code;
        }
    }

    /**
     * Returns false when the key is absent or the tree is empty. An underflow that reaches the
     * root means the root has no entries left, so its first child, or null for a leaf root,
     * becomes the new root.
     */
    public boolean delete(final Object key) {
        boolean retval = true;
        int b = deleteImpl(root, key);
        if (b == UNDERFLOW) {
            Node oldRoot = root;
            root = oldRoot.getNode(0);
            if (root != null) {
                root.setParent(null);
            }
            changeRoot(null, root);
        }
        if (b == UNDERFLOW || b == SUCCESS) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the entry at position target by walking the cached counts: child i covers count up to
     * count + nodesCount[i], then entry i takes one position. Example: a root with one entry and
     * counts [3, 2] puts target 3 at the root entry and targets 4 and 5 in the last child. pad[0]
     * receives target - count, which the range test makes zero.
     */
    private Entry getEntryImpl(Node root, final int start, final int target, int[] pad) {
        if (root == null) {
            return null;
        }
        int count = start;
        int n = root.getN();
        for (int i = 0; i < n; i++) {
            int ncount = count + root.getNodesCount(i);
            if (count <= target && target < ncount) {
                return getEntryImpl(root.getNode(i), count, target, pad);
            } else {
                count = ncount;
                ncount = count + 1;
                if (count <= target && target < ncount) {
                    pad[0] = target - count;
                    root.startUsingKeys();
                    try {
                        return root.getEntry(i);
                    } finally {
                        root.stopUsingKeys();
                    }
                } else {
                    count = ncount;
                }
            }
        }
        // Positions past the last child's range give null.
        if (count <= target && target < count + root.getNodesCount(n)) {
            return getEntryImpl(root.getNode(n), count, target, pad);
        } else {
            return null;
        }
    }

    /**
     * Same walk as getEntryImpl, but returns the node holding the position, with retval[0] set to
     * its entry slot and retval[1] to the position itself.
     */
    private Node getNodeImpl(Node root, final int start, final int target, int[] retval) {
        if (root == null) {
            return null;
        }
        int count = start;
        int n = root.getN();
        for (int i = 0; i < n; i++) {
            int ncount = count + root.getNodesCount(i);
            if (count <= target && target < ncount) {
                return getNodeImpl(root.getNode(i), count, target, retval);
            } else {
                count = ncount;
                ncount = count + 1;
                if (count <= target && target < ncount) {
                    retval[0] = i;
                    retval[1] = count;
                    return root;
                } else {
                    count = ncount;
                }
            }
        }
        if (count <= target && target < count + root.getNodesCount(n)) {
            return getNodeImpl(root.getNode(n), count, target, retval);
        } else {
            return null;
        }
    }

    /**
     * Returns the position of an entry whose key equals target, taking the first one met while
     * descending, so with duplicates spread over nodes it need not be the lowest. -1 is returned
     * when fromIndex is past the hit, or past the first position of the child still to be
     * searched.
     */
    private int indexOfImpl(final Node root, final int start, final Object target, final int fromIndex) {
        if (root == null) {
            return -1;
        }
        int index;
        root.startUsingKeys();
        try {
            index = binarySearch(root, target);
        } finally {
            root.stopUsingKeys();
        }
        if (index >= 0) {
            // Example: keys [10, 20] with counts [2, 3, 1]. 20 is found at index 1, and
            // computeChildrenTo gives 2 + 1 + 3 = 6, its position.
            int count = start + computeChildrenTo(root, index);
            if (fromIndex <= count) {
                return count;
            } else {
                return -1;
            }
        } else {
            // computeChildrenTo(root, index - 1), plus one for entry index - 1, is where child
            // index starts; for index 0 it is start itself.
            index = -(index + 1);
            int count = start + computeChildrenTo(root, index - 1);
            if (index > 0) {
                ++count;
            }
            if (fromIndex > count) {
                return -1;
            }
            return indexOfImpl(root.getNode(index), count, target, fromIndex);
        }
    }

    /**
     * Same search as indexOfImpl, returning the matched entry instead of its position.
     */
    private Entry indexOfEntryImpl(final Node root, final int start, final Object target, final int fromIndex) {
        if (root == null) {
            return null;
        }
        int index;
        root.startUsingKeys();
        try {
            index = binarySearch(root, target);
        } finally {
            root.stopUsingKeys();
        }
        if (index >= 0) {
            int count = start + computeChildrenTo(root, index);
            if (fromIndex <= count) {
                return root.getEntry(index);
            } else {
                return null;
            }
        } else {
            index = -(index + 1);
            int count = start + computeChildrenTo(root, index - 1);
            if (index > 0) {
                ++count;
            }
            if (fromIndex > count) {
                return null;
            }
            return indexOfEntryImpl(root.getNode(index), count, target, fromIndex);
        }
    }

    /**
     * Lowest position not below fromIndex whose key equals target. tmp gets the run of equal keys
     * in this node from binarySearchBetween, and the loop skips, left to right, equal entries
     * lying before fromIndex. Then the child left of the chosen entry is searched first, then the
     * entry itself, then the child right of it. The recursive calls overwrite tmp, so its values
     * are copied to locals first.
     */
    private int firstIndexOfImpl(final Node root, final int start, final Object target, final int fromIndex, final int[] tmp) {
        if (root == null) {
            return -1;
        }
        int index;
        root.startUsingKeys();
        try {
            index = binarySearchBetween(root, target, tmp);
        } finally {
            root.stopUsingKeys();
        }
        if (index >= 0) {
            int minIndex = tmp[0];
            int maxIndex = tmp[1];
            // count is the first position of child minIndex: the positions before entry minIndex -
            // 1, plus that entry itself.
            int count = start + computeChildrenTo(root, minIndex - 1);
            if (minIndex > 0) {
                ++count;
            }
            index = minIndex;
            int count1 = count + root.getNodesCount(index);
            while (count1 < fromIndex && index < maxIndex) {
                count = count1 + 1;
                index++;
                count1 = count + root.getNodesCount(index);
            }
            int index1 = firstIndexOfImpl(root.getNode(index), count, target, fromIndex, tmp);
            if (index1 == -1) {
                if (fromIndex <= count1) {
                    return count1;
                } else {
                    return firstIndexOfImpl(root.getNode(index + 1), count1 + 1, target, fromIndex, tmp);
                }
            } else {
                return index1;
            }
        } else {
            index = -(index + 1);
            int count = start + computeChildrenTo(root, index - 1);
            if (index > 0) {
                ++count;
            }
            if (fromIndex > count) {
                return -1;
            }
            return firstIndexOfImpl(root.getNode(index), count, target, fromIndex, tmp);
        }
    }

    private Entry previous(final Node root, final int index) {
        Node p = root;
        int i = index - 1;
        while (p != null && i == 0) {
            Node p1 = p.getParent();
            for (int j = 0; p1 != null && j < p1.n; j++) {
                if (p1.getNode(j) == p) {
                    i = j;
                    break;
                }
            }
        }
        return p != null ? p.entry[i] : null;
    }

    /**
     * Position lookup from the root, using the walk in getEntryImpl.
     */
    public Entry getEntry(int index, final int[] pad) {
        return getEntryImpl(root, 0, index, pad);
    }

    public Entry getEntry(int index) {
        return getEntryImpl(root, 0, index, new int[1]);
    }

    /**
     * Smallest key: follow child 0 down to a leaf. The leaf's use counter is held while its first
     * entry is read.
     */
    public Entry firstEntry() {
        if (root == null) {
            return null;
        }
        Node p = root;
        while (p.getNode(0) != null) {
            p = p.getNode(0);
        }

        p.startUsingKeys(0);
        try {
            return p.getEntry(0);
        } finally {
            p.stopUsingKeys();
        }
    }

    /**
     * Largest key: follow the last child while the node is internal, then read the leaf's last
     * entry.
     */
    public Entry lastEntry() {
        if (root == null) {
            return null;
        }
        Node p = root;
        while (p.getNode(0) != null) {
            p = p.getNode(p.getN());
        }

        p.startUsingKeys(p.getN() - 1);
        try {
            return p.getEntry(p.getN() - 1);
        } finally {
            p.stopUsingKeys();
        }
    }

    /**
     * @param target
     * @return -1 if target not found or index of target
     */
    public int indexOf(final Object target) {
        return indexOf(target, 0);
    }

    /**
     * Positions are zero-based in key order across the whole tree.
     */
    public int indexOf(final Object target, final int fromIndex) {
        return indexOfImpl(root, 0, target, fromIndex);
    }

    public Entry indexOfEntry(final Object target) {
        return indexOfEntry(target, 0);
    }

    public Entry indexOfEntry(final Object target, final int fromIndex) {
        return indexOfEntryImpl(root, 0, target, fromIndex);
    }

    /**
     * @param target
     * @return -1 if target not found or index of target
     */
    public int firstIndexOf(final Object target) {
        return firstIndexOf(target, 0);
    }

    public int firstIndexOf(final Object target, final int fromIndex) {
        return firstIndexOfImpl(root, 0, target, fromIndex, new int[2]);
    }

    /**
     * @param pos in sorted array of keys
     * @return null or element of array on pos
     */
    public Entry get(int pos) {
        // Position lookup like getEntry, without the pad out-parameter. A negative position or an
        // empty tree gives null, and so does a position at or past size, because the search then
        // reaches a null child.
        if (root == null || pos < 0) {
            return null;
        }
        return getImpl(root, 0, pos);
    }

    /**
     * Unlike getEntryImpl, this never checks the lower bound and relies on pos >= start. Example:
     * one entry with counts [3, 2] puts pos 2 in child 0, pos 3 at the entry and pos 4 in child 1.
     */
    private Entry getImpl(Node node, int start, int pos) {
        if (node == null || node.getN() == 0) {
            return null;
        }
        int count = start;
        int n = node.getN();
        for (int i = 0; i < n; i++) {
            int ncount = count + node.getNodesCount(i);
            if (pos < ncount) {
                return getImpl(node.getNode(i), count, pos);
            }
            ++ncount;
            if (pos < ncount) {
                node.startUsingKeys(i);
                try {
                    return node.getEntry(i);
                } finally {
                    node.stopUsingKeys();
                }
            } else {
                count = ncount;
            }
        }
        return getImpl(node.getNode(n), count, pos);
    }

    /**
     * @param index as keys[index]
     */
    private int computeChildrenTo(final Node root, int index) {
        // Number of entries in this subtree before entry index: entries 0..index-1 plus children
        // 0..index. An index of -1 gives 0, and an index past n is clamped to n, counting the
        // whole subtree. Example: counts [2, 3, 1] and index 1 give 2 + 1 + 3 = 6.
        if (root == null || index < 0) {
            return 0;
        }
        int max = Math.min(root.getN(), index);
        int rval = 0;
        for (int i = 0; i < max; i++) {
            rval += root.getNodesCount(i);
            ++rval;
        }
        rval += root.getNodesCount(max);
        return rval;
    }

    /**
     * Adds, for every ancestor strictly below stop, computeChildrenTo of that ancestor at the slot
     * linking it to the node beneath; the slot comes from the reverse index.
     */
    private int computeChildrenTo(Node root, int index, Node stop) {
        int rval = computeChildrenTo(root, index);
        for (Node n = root, p1 = n.getParent(); p1 != null && p1 != stop; n = p1, p1 = n.getParent()) {
            index = p1.indexOfNode(n);
            rval += computeChildrenTo(p1, index);
        }
        return rval;
    }

    /**
     * Unbounded backward step over the whole tree.
     */
    protected boolean previous(Node[] node, int[] pos) {
        return previous(node, pos, null);
    }

    /**
     * Steps node[0]/pos[0] to the previous entry in key order. From entry index it first descends
     * through child index to the rightmost leaf. If that leaves no earlier entry in the node, it
     * climbs and takes the entry just left of the slot it came from. Reaching stop returns false
     * with node and pos unchanged, which keeps a search inside the subtree under stop. With no
     * stop, false leaves the cursor on the root at pos -1.
     */
    private boolean previous(Node[] node, int[] pos, final Node stop) {
        Node n = node[0];
        int index = pos[0];
        while (index >= 0 && n.getNode(index) != null) {
            n = n.getNode(index);
            index = n.getN();
        }
        --index;
        if (index < 0) {
            Node p = n.getParent();
            while (p != null && n != stop && index < 0) {
                index = p.indexOfNode(n);
                --index;
                n = p;
                p = n.getParent();
            }
            if (n == stop) {
                return false;
            }
        }
        node[0] = n;
        pos[0] = index;
        return index >= 0;
    }

    /**
     * Unbounded forward step over the whole tree.
     */
    protected boolean next(Node[] node, int[] pos) {
        return next(node, pos, null);
    }

    /**
     * Mirror of previous: from entry index it descends through child index + 1 to the leftmost
     * leaf; otherwise it climbs until the slot it came from has an entry to its right. Starting at
     * pos -1 on the root yields the very first entry. Reaching stop returns false with node and
     * pos unchanged; with no stop the walk ends at the root with pos equal to its n.
     */
    private boolean next(Node[] node, int[] pos, final Node stop) {
        Node n = node[0];
        int index = pos[0];
        ++index;
        while (index <= n.getN() && n.getNode(index) != null) {
            n = n.getNode(index);
            index = 0;
        }
        if (index >= n.getN()) {
            Node p = n.getParent();
            while (p != null && n != stop && index >= n.getN()) {
                index = p.indexOfNode(n);
                n = p;
                p = n.getParent();
            }
            if (n == stop) {
                return false;
            }
        }
        node[0] = n;
        pos[0] = index;
        return index < n.getN();
    }

    public Entry lower(final Object target) {
        return lowerImpl(root, target);
    }

    /**
     * Walks backward from node[0]/pos[0] until an entry's key is below target and returns that
     * entry, or null if the walk would leave the subtree under stop. Each node visited is held
     * through its use counter while its keys are compared. The previous node is released when the
     * walk moves on, and the finally releases the last one.
     */
    private Entry lowerDecIter(Node[] node, int[] pos, final Node stop, final Object target) {
        Node n = node[0];
        n.startUsingKeys(pos[0]);
        try {
            Entry e;
            do {
                if (!previous(node, pos, stop)) {
                    return null;
                }
                if (n != node[0]) {
                    n.stopUsingKeys();
                    n = node[0];
                    n.startUsingKeys(pos[0]);
                }
                e = node[0].getEntry(pos[0]);
            } while (compare(node[0].getKey(pos[0]), target) >= 0);
            return e;
        } finally {
            n.stopUsingKeys();
        }
    }

    /**
     * Greatest entry whose key is strictly below target. A hit in this node takes the first equal
     * key. Equal keys may still sit in the child left of it, so that child is walked backward past
     * them before falling back to the entry left of the hit. A miss descends into the
     * insertion-point child and falls back to the separator on its left.
     */
    private Entry lowerImpl(Node root, final Object target) {
        if (root == null || root.getN() == 0) {
            return null;
        }
        int index;
        root.startUsingKeys();
        try {
            index = binarySearchFirst(root, target);
            if (index >= 0) {
                if (root.getNode(index) == null) {
                    if (--index < 0) {
                        return null;
                    }
                    return root.getEntry(index);
                } else {
                    Node[] n = new Node[]{root};
                    int[] p = new int[]{index};
                    Entry e = lowerDecIter(n, p, root, target);
                    if (e != null) {
                        return e;
                    }
                    if (--index < 0) {
                        return null;
                    }
                    return root.getEntry(index);
                }
            }
        } finally {
            root.stopUsingKeys();
        }

        // Every hit path has returned, so index is negative here and is turned into the insertion
        // point.
        index = -(index + 1);
        Entry rval = lowerImpl(root.getNode(index), target);
        if (rval == null && index > 0) {
            root.startUsingKeys(index - 1);
            try {
                rval = root.getEntry(index - 1);
            } finally {
                root.stopUsingKeys();
            }
        }
        return rval;
    }

    public int lowerIndex(final Object target) {
        return lowerIndexImpl(root, 0, target);
    }

    /**
     * Position counterpart of lowerImpl; it adds computeChildrenTo offsets to start for the entry
     * chosen in each case.
     */
    private int lowerIndexImpl(final Node root, final int start, final Object target) {
        if (root == null) {
            return -1;
        }
        int index;
        root.startUsingKeys();
        try {
            index = binarySearchFirst(root, target);
        } finally {
            root.stopUsingKeys();
        }
        if (index >= 0) {
            if (root.getNode(index) == null) {
                if (--index < 0) {
                    return -1;
                }
                return start + computeChildrenTo(root, index);
            } else {
                Node[] n = new Node[]{root};
                int[] p = new int[]{index};
                Entry e = lowerDecIter(n, p, root, target);
                if (e != null) {
                    return start + computeChildrenTo(root, index - 1) + computeChildrenTo(n[0], p[0], root);
                }
                if (--index < 0) {
                    return -1;
                }
                return start + computeChildrenTo(root, index);
            }
        }

        index = -(index + 1);
        int nstart = computeChildrenTo(root, index - 1);
        int rval = lowerIndexImpl(root.getNode(index), nstart, target);
        if (rval == -1 && index > 0) {
            rval = nstart;
        }
        return start + rval;
    }

    public Entry floor(final Object target) {
        return floorImpl(root, target);
    }

    /**
     * Greatest entry whose key is at most target. When the match sits in an internal node, the
     * subtree right of it is walked backward with lowerDecIter and stepped forward once with next.
     * The matching entry is returned when the resulting slot is at its node's end or negative;
     * otherwise the entry at that slot is returned.
     */
    private Entry floorImpl(Node root, final Object target) {
        if (root == null) {
            return null;
        }
        int index;
        root.startUsingKeys();
        try {
            index = binarySearchFirst(root, target);
            if (index >= 0) {
                if (root.getNode(index) == null) {
                    return root.getEntry(index);
                } else {
                    Node[] n = new Node[]{root};
                    int[] p = new int[]{index + 1};
                    Entry e = lowerDecIter(n, p, root, target);
                    if (e != null) {
                        next(n, p);
                    }
                    if (n[0].getN() == p[0] || p[0] < 0) {
                        return root.getEntry(index);
                    } else {
                        return n[0].getEntry(p[0]);
                    }
                }
            }
        } finally {
            root.stopUsingKeys();
        }

        index = -(index + 1);
        Entry rval = floorImpl(root.getNode(index), target);
        if (rval == null && index > 0) {
            root.startUsingKeys(index - 1);
            try {
                rval = root.getEntry(index - 1);
            } finally {
                root.stopUsingKeys();
            }
        }
        return rval;
    }

    public int floorIndex(final Object target) {
        return floorIndexImpl(root, 0, target);
    }

    /**
     * Position counterpart of floorImpl. On a miss, the child's first position is passed down;
     * when the child has no answer, nstart - 1, the separator just before it, is used.
     */
    private int floorIndexImpl(final Node root, final int start, final Object target) {
        if (root == null) {
            return -1;
        }
        int index;
        root.startUsingKeys();
        try {
            index = binarySearchFirst(root, target);
        } finally {
            root.stopUsingKeys();
        }
        if (index >= 0) {
            if (root.getNode(index) == null) {
                return start + computeChildrenTo(root, index);
            } else {
                Node[] n = new Node[]{root};
                int[] p = new int[]{index};
                Entry e = lowerDecIter(n, p, root, target);
                if (e != null) {
                    next(n, p);
                }
                if (n[0] != root) {
                    return start + computeChildrenTo(root, index - 1) + computeChildrenTo(n[0], p[0], root);
                } else {
                    return start + computeChildrenTo(root, index);
                }
            }
        }

        index = -(index + 1);
        int nstart = computeChildrenTo(root, index - 1);
        if (index > 0) {
            ++nstart;
        }
        int rval = floorIndexImpl(root.getNode(index), nstart, target);
        if (rval == -1 && index > 0) {
            rval = nstart - 1;
        }
        return start + rval;
    }

    public Entry ceiling(final Object target) {
        return ceilingImpl(root, target);
    }

    /**
     * Smallest entry whose key is at least target. The search takes the last equal key in this
     * node and moves one slot right, and a leaf returns the last equal entry itself. A miss
     * descends into the insertion-point child and falls back to the entry at the insertion point.
     */
    private Entry ceilingImpl(Node root, final Object target) {
        if (root == null) {
            return null;
        }
        int index;
        root.startUsingKeys();
        try {
            index = binarySearchLast(root, target);
            if (index >= 0) {
                ++index;
                if (root.getNode(index) == null) {
                    return root.getEntry(index - 1);
                } else {
                    Node[] n = new Node[]{root};
                    int[] p = new int[]{index - 1};
                    Entry e = lowerDecIter(n, p, root, target);
                    if (e != null) {
                        next(n, p);
                    }
                    if (n[0].getN() <= p[0] || p[0] < 0) {
                        return root.getEntry(index);
                    } else {
                        return n[0].getEntry(p[0]);
                    }
                }
            }
        } finally {
            root.stopUsingKeys();
        }

        index = -(index + 1);
        Entry rval = ceilingImpl(root.getNode(index), target);
        if (rval == null && index < root.getN()) {
            root.startUsingKeys(index);
            try {
                rval = root.getEntry(index);
            } finally {
                root.stopUsingKeys();
            }
        }
        return rval;
    }

    public int ceilingIndex(final Object target) {
        return ceilingIndexImpl(root, 0, target);
    }

    /**
     * Position counterpart of ceilingImpl. A leaf hit gives the last equal entry's position, and
     * an internal hit walks forward through the child on its right with higherDecIter and steps
     * back once with previous. On a miss with no answer from the child, nstart is used.
     */
    private int ceilingIndexImpl(final Node root, final int start, final Object target) {
        if (root == null) {
            return -1;
        }
        int index;
        root.startUsingKeys();
        try {
            index = binarySearchLast(root, target);
        } finally {
            root.stopUsingKeys();
        }
        if (index >= 0) {
            if (root.getNode(index + 1) == null) {
                return start + computeChildrenTo(root, index);
            } else {
                Node[] n = new Node[]{root};
                int[] p = new int[]{index + 1};
                Entry e = higherDecIter(n, p, root, target);
                if (e != null) {
                    previous(n, p);
                }
                if (n[0] != root) {
                    return start + computeChildrenTo(root, index) + computeChildrenTo(n[0], p[0], root);
                } else {
                    return start + computeChildrenTo(root, index);
                }
            }
        }

        index = -(index + 1);
        int nstart = computeChildrenTo(root, index - 1);
        if (index > 0) {
            ++nstart;
        }
        int rval = ceilingIndexImpl(root.getNode(index), nstart, target);
        if (rval == -1) {
            rval = nstart;
        }
        return start + rval;
    }

    public Entry higher(final Object target) {
        return higherImpl(root, target);
    }

    /**
     * Forward counterpart of lowerDecIter: returns the first entry after node[0]/pos[0] whose key
     * is above target, or null on reaching stop. It holds each visited node's use counter while
     * that node's keys are compared.
     */
    private Entry higherDecIter(Node[] node, int[] pos, final Node stop, final Object target) {
        Node n = node[0];
        n.startUsingKeys(pos[0]);
        try {
            Entry e;
            do {
                if (!next(node, pos, stop)) {
                    return null;
                }
                if (n != node[0]) {
                    n.stopUsingKeys();
                    n = node[0];
                    n.startUsingKeys(pos[0]);
                }
                e = node[0].getEntry(pos[0]);
            } while (compare(node[0].getKey(pos[0]), target) <= 0);
            return e;
        } finally {
            n.stopUsingKeys();
        }
    }

    /**
     * Smallest entry whose key is strictly above target. The last equal key in this node is found
     * and the slot after it examined: a leaf returns the next entry, or null at the end, while an
     * internal node first walks forward through the child right of the equal keys, past any
     * further equal keys. A miss descends into the insertion-point child and falls back to the
     * entry at the insertion point.
     */
    private Entry higherImpl(Node root, final Object target) {
        if (root == null || root.getN() == 0) {
            return null;
        }
        int index;
        root.startUsingKeys();
        try {
            index = binarySearchLast(root, target);
            if (index >= 0) {
                ++index;
                if (root.getNode(index) == null) {
                    if (index >= root.getN()) {
                        return null;
                    } else {
                        return root.getEntry(index);
                    }
                } else {
                    Node[] n = new Node[]{root};
                    int[] p = new int[]{index};
                    Entry e = higherDecIter(n, p, root, target);
                    if (e != null) {
                        return e;
                    }
                    if (index >= root.getN()) {
                        return null;
                    }
                    return root.getEntry(index);
                }
            }
        } finally {
            root.stopUsingKeys();
        }

        index = -(index + 1);
        Entry rval = higherImpl(root.getNode(index), target);

        if (rval == null && index < root.getN()) {
            root.startUsingKeys(index);
            try {
                rval = root.getEntry(index);
            } finally {
                root.stopUsingKeys();
            }
        }
        return rval;
    }

    public int higherIndex(final Object target) {
        return higherIndexImpl(root, 0, target);
    }

    /**
     * Position counterpart of higherImpl, adding computeChildrenTo offsets to start.
     */
    private int higherIndexImpl(final Node root, final int start, final Object target) {
        if (root == null) {
            return -1;
        }
        int index;
        root.startUsingKeys();
        try {
            index = binarySearchLast(root, target);
        } finally {
            root.stopUsingKeys();
        }
        if (index >= 0) {
            ++index;
            if (root.getNode(index) == null) {
                if (index >= root.getN()) {
                    return -1;
                } else {
                    return start + computeChildrenTo(root, index);
                }
            } else {
                Node[] n = new Node[]{root};
                int[] p = new int[]{index};
                Entry e = higherDecIter(n, p, root, target);
                if (e != null) {
                    return start + computeChildrenTo(root, index - 1) + computeChildrenTo(n[0], p[0], root);
                }
                if (index > root.getN()) {
                    return -1;
                }
                return start + computeChildrenTo(root, index);
            }
        }

        index = -(index + 1);
        int nstart = computeChildrenTo(root, index - 1);
        int rval = higherIndexImpl(root.getNode(index), nstart, target);
        if (rval == -1 && index >= root.getN()) {
            rval = nstart;
        }
        return start + rval;
    }

    /**
     * Initializes the tree from values given in sorted order.
     * The order is not checked; unsorted input leaves the tree in an unpredictable state.
     *
     * @param it iterator over sorted values
     */
    public void initialize(final AbstractBTree.IntIterator it) {
        // Bulk build. Values become leaves grouped N at a time, each group followed by one
        // separator value held in a one-entry stub node; createNodes then folds the stubs level by
        // level until one node remains. it.next() is called size() times, and the values must come
        // ascending. No entry hooks or changeRoot are called, and the keys come from
        // createCachedKey.
        if (it.size() == 0) {
            root = null;
            return;
        }
        Node[] nodes = createNodesLeaf(N, it);
        while (nodes.length > 1) {
            nodes = createNodes(N, nodes);
        }
        root = nodes[0];
    }

    /**
     * Groups of d = N + 1 values each make a full leaf of N plus the separator after it. The
     * remainder, last = size % d, becomes one more leaf under the last stub if it reaches N / 2.
     * Otherwise the last full group is rebuilt as a leaf of N / 2, a separator and a leaf of N +
     * last - N / 2. Example, N = 4: 12 values give leaves [0..3], [5..8], [10, 11] with separators
     * 4 and 9; 11 values give [0..3], [5, 6], [8, 9, 10] with separators 4 and 7.
     */
    @SuppressWarnings("empty-statement")
    private Node[] createNodesLeaf(final int N, final AbstractBTree.IntIterator it) {

        // Up to N values fit in a single leaf, which initialize takes as the root.
        if (it.size() <= N) {
            Node[] rval1 = new Node[]{new Node()};
            for (int i = 0; i < it.size(); i++) {
                rval1[0].entry[i] = new Entry(it.next());
            }
            rval1[0].n = it.size();
            return rval1;
        }

        int d = N + 1;
        int min = N / 2;
        int last = it.size() % d;
        if (last >= min) {
            int tlen = (it.size() - last) / d;
            Node[] rval = new Node[tlen];
            for (int i = 0; i < tlen; i++) {
                Node node = new Node();
                for (int j = 0; j < N; j++) {
                    node.entry[j] = new Entry(it.next());
                }
                node.n = N;
                // Stubs other than the last keep n = 0, since createNodes reads only their entry
                // 0, child 0 and count 0. The last stub also gets child 1 and n = 1.
                rval[i] = new Node();
                rval[i].entry[0] = new Entry(it.next());
                rval[i].setNode(0, node);
                rval[i].nodesCount[0] = N;
            }
            Node node = new Node();
            for (int j = 0; j < last; j++) {
                node.entry[j] = new Entry(it.next());
            }
            node.n = last;
            rval[tlen - 1].setNode(1, node);
            rval[tlen - 1].nodesCount[1] = last;
            rval[tlen - 1].n = 1;
            return rval;
        } else { // b[j] > min; b[j]+1+b[l] = N(j-th b)
            int tlen = (it.size() - last) / d;
            Node[] rval = new Node[tlen];
            --tlen;
            for (int i = 0; i < tlen; i++) {
                Node node = new Node();
                for (int j = 0; j < N; j++) {
                    node.entry[j] = new Entry(it.next());
                }
                node.n = N;
                rval[i] = new Node();
                rval[i].entry[0] = new Entry(it.next());
                rval[i].setNode(0, node);
                rval[i].nodesCount[0] = N;
            }
            Node node = new Node();
            for (int j = 0; j < min; j++) {
                node.entry[j] = new Entry(it.next());
            }
            node.n = min;
            rval[tlen] = new Node();
            rval[tlen].entry[0] = new Entry(it.next());
            rval[tlen].setNode(0, node);
            rval[tlen].nodesCount[0] = min;
            node = new Node();
            last = N + last - min;
            for (int j = 0; j < last; j++) {
                node.entry[j] = new Entry(it.next());
            }
            node.n = last;
            rval[tlen].setNode(1, node);
            rval[tlen].nodesCount[1] = last;
            rval[tlen].n = 1;
            return rval;
        }
    }

    /**
     * Same bulk build from an array, which must already be sorted ascending.
     */
    public void initialize(final int[] values) {
        if (values.length == 0) {
            root = null;
            return;
        }
        Node[] nodes = createNodesLeaf(N, values);
        while (nodes.length > 1) {
            nodes = createNodes(N, nodes);
        }
        root = nodes[0];
    }

    /**
     * Array twin of the iterator version, with pos walking the array in the same order.
     */
    @SuppressWarnings("empty-statement")
    private Node[] createNodesLeaf(final int N, final int[] values) {

        if (values.length <= N) {
            Node[] rval1 = new Node[]{new Node()};
            for (int i = 0; i < values.length; i++) {
                rval1[0].entry[i] = new Entry(values[i]);
            }
            rval1[0].n = values.length;
            return rval1;
        }

        int d = N + 1;
        int min = N / 2;
        int last = values.length % d;
        if (last >= min) {
            int tlen = (values.length - last) / d;
            Node[] rval = new Node[tlen];
            int pos = 0;
            for (int i = 0; i < tlen; i++) {
                Node node = new Node();
                for (int j = 0; j < N; j++) {
                    node.entry[j] = new Entry(values[pos]);
                    ++pos;
                }
                node.n = N;
                rval[i] = new Node();
                rval[i].entry[0] = new Entry(values[pos]);
                ++pos;
                rval[i].setNode(0, node);
                rval[i].nodesCount[0] = N;
            }
            Node node = new Node();
            for (int j = 0; j < last; j++) {
                node.entry[j] = new Entry(values[pos]);
                ++pos;
            }
            node.n = last;
            rval[tlen - 1].setNode(1, node);
            rval[tlen - 1].nodesCount[1] = last;
            rval[tlen - 1].n = 1;
            return rval;
        } else { // b[j] > min; b[j]+1+b[l] = N(j-th b)
            int tlen = (values.length - last) / d;
            Node[] rval = new Node[tlen];
            int pos = 0;
            --tlen;
            for (int i = 0; i < tlen; i++) {
                Node node = new Node();
                for (int j = 0; j < N; j++) {
                    node.entry[j] = new Entry(values[pos]);
                    ++pos;;
                }
                node.n = N;
                rval[i] = new Node();
                rval[i].entry[0] = new Entry(values[pos]);
                ++pos;;
                rval[i].setNode(0, node);
                rval[i].nodesCount[0] = N;
            }
            Node node = new Node();
            for (int j = 0; j < min; j++) {
                node.entry[j] = new Entry(values[pos]);
                ++pos;
            }
            node.n = min;
            rval[tlen] = new Node();
            rval[tlen].entry[0] = new Entry(values[pos]);
            ++pos;
            rval[tlen].setNode(0, node);
            rval[tlen].nodesCount[0] = min;
            node = new Node();
            last = N + last - min;
            for (int j = 0; j < last; j++) {
                node.entry[j] = new Entry(values[pos]);
                ++pos;
            }
            node.n = last;
            rval[tlen].setNode(1, node);
            rval[tlen].nodesCount[1] = last;
            rval[tlen].n = 1;
            return rval;
        }
    }

    /**
     * Folds one level of stubs into parent nodes. Each stub contributes its separator and its
     * child 0. A run of N + 1 stubs yields a full node of N separators and N + 1 children, and the
     * run's last stub is reused as the next level's stub, with the full node as its child 0.
     * Leftover stubs follow the same N / 2 rule as the leaves, and the final stub's child 1
     * becomes the last child of the last node built.
     */
    @SuppressWarnings("empty-statement")
    private Node[] createNodes(final int N, final Node[] nodes) {

        // N or fewer stubs become the root: the first stub is reused and takes the other stubs'
        // separators and children, plus the final stub's child 1 as its last child.
        if (nodes.length <= N) {
            Node root = nodes[0];
            Node[] rval1 = new Node[]{root};
            for (int i = 1; i < nodes.length; i++) {
                root.entry[i] = nodes[i].entry[0];
                root.setNode(i, nodes[i].nodes[0]);
                root.nodesCount[i] = nodes[i].nodesCount[0];
            }
            root.setNode(nodes.length, nodes[nodes.length - 1].nodes[1]);
            root.nodesCount[nodes.length] = nodes[nodes.length - 1].nodesCount[1];
            root.n = nodes.length;
            return rval1;
        }

        int d = N + 1;
        int min = N / 2;
        int last = nodes.length % d;
        if (last >= min) {
            int tlen = (nodes.length - last) / d;
            Node[] rval = new Node[tlen];
            int pos = 0;
            // count accumulates the entries under the node being built, children plus separators,
            // and is stored as the new stub's child 0 count.
            int count = 0;
            for (int i = 0; i < tlen; i++) {
                Node node = nodes[pos++];
                count = node.nodesCount[0];
                ++count;
                for (int j = 1; j < N; j++) {
                    node.entry[j] = nodes[pos].entry[0];
                    node.setNode(j, nodes[pos].nodes[0]);
                    node.nodesCount[j] = nodes[pos].nodesCount[0];
                    ++pos;
                    count += node.nodesCount[j];
                    ++count;
                }
                node.setNode(N, nodes[pos].nodes[0]);
                node.nodesCount[N] = nodes[pos].nodesCount[0];
                count += node.nodesCount[N];
                node.n = N;
                rval[i] = nodes[pos];
                ++pos;
                rval[i].setNode(0, node);
                rval[i].nodesCount[0] = count;
            }
            Node node = nodes[pos++];
            count = node.nodesCount[0];
            ++count;
            for (int j = 1; j < last; j++) {
                node.entry[j] = nodes[pos].entry[0];
                node.setNode(j, nodes[pos].nodes[0]);
                node.nodesCount[j] = nodes[pos].nodesCount[0];
                ++pos;
                count += node.nodesCount[j];
                ++count;
            }
            // pos steps back to the final stub consumed, whose child 1 closes this node.
            --pos;
            node.setNode(last, nodes[pos].nodes[1]);
            node.nodesCount[last] = nodes[pos].nodesCount[1];
            count += node.nodesCount[last];
            node.n = last;
            rval[tlen - 1].setNode(1, node);
            rval[tlen - 1].nodesCount[1] = count;
            rval[tlen - 1].n = 1;
            return rval;
        } else { // b[j] > min; b[j]+1+b[l] = N(j-th b)
            int tlen = (nodes.length - last) / d;
            Node[] rval = new Node[tlen];
            int pos = 0;
            --tlen;
            for (int i = 0; i < tlen; i++) {
                Node node = nodes[pos++];
                int count = node.nodesCount[0];
                ++count;
                for (int j = 1; j < N; j++) {
                    node.entry[j] = nodes[pos].entry[0];
                    node.setNode(j, nodes[pos].nodes[0]);
                    node.nodesCount[j] = nodes[pos].nodesCount[0];
                    ++pos;
                    count += node.nodesCount[j];
                    ++count;
                }
                node.setNode(N, nodes[pos].nodes[0]);
                node.nodesCount[N] = nodes[pos].nodesCount[0];
                count += node.nodesCount[N];
                node.n = N;
                rval[i] = nodes[pos];
                ++pos;
                rval[i].setNode(0, node);
                rval[i].nodesCount[0] = count;
            }
            Node node = nodes[pos++];
            int count = node.nodesCount[0];
            ++count;
            for (int j = 1; j < min; j++) {
                node.entry[j] = nodes[pos].entry[0];
                node.setNode(j, nodes[pos].nodes[0]);
                node.nodesCount[j] = nodes[pos].nodesCount[0];
                ++pos;
                count += node.nodesCount[j];
                ++count;
            }
            node.setNode(min, nodes[pos].nodes[0]);
            node.nodesCount[min] = nodes[pos].nodesCount[0];
            count += node.nodesCount[min];
            node.n = min;
            rval[tlen] = nodes[pos];
            ++pos;
            rval[tlen].setNode(0, node);
            rval[tlen].nodesCount[0] = count;

            node = nodes[pos++];
            count = node.nodesCount[0];
            ++count;
            last = N + last - min;
            for (int j = 1; j < last; j++) {
                node.entry[j] = nodes[pos].entry[0];
                node.setNode(j, nodes[pos].nodes[0]);
                node.nodesCount[j] = nodes[pos].nodesCount[0];
                ++pos;
                count += node.nodesCount[j];
                ++count;
            }
            --pos;
            node.setNode(last, nodes[pos].nodes[1]);
            node.nodesCount[last] = nodes[pos].nodesCount[1];
            count += node.nodesCount[last];
            node.n = last;
            rval[tlen].setNode(1, node);
            rval[tlen].nodesCount[1] = count;
            rval[tlen].n = 1;

            return rval;
        }
    }

    private Node createNewNode() {
        return new Node();
    }

    /**
     * Positions node[0]/pos[0] on the entry at position stop below node[0], whose first position
     * is start. Child i covers positions up to ncount, and entry i sits at ncount; leaf counts are
     * zero, so in a leaf entry i sits at count. Positions past the subtree set node[0] to null.
     * Example: one entry with counts [3, 2]: stop 3 lands on the entry, stop 1 descends into child
     * 0, and stop 6, equal to the size, gives null.
     */
    protected void jumpTo(int start, Node[] node, int[] pos, final int stop) {
        Node n = node[0];
        if (n == null) {
            return;
        }
        int count = start;
        for (int i = 0; i < n.getN(); i++) {
            int ncount = count + n.getNodesCount(i);
            if (ncount > stop) {
                node[0] = n.getNode(i);
                if (node[0] == null) {
                    node[0] = n;
                    pos[0] = i;
                    return;
                } else {
                    jumpTo(count, node, pos, stop);
                    return;
                }
            }

            if (ncount == stop) {
                node[0] = n;
                pos[0] = i;
                return;
            }
            count = ncount;
            ++count;
        }
        int ncount = count + n.getNodesCount(n.getN());
        if (ncount < stop) {
            node[0] = null;
            pos[0] = N + 1;
        } else {
            node[0] = n.getNode(n.getN());
            jumpTo(count, node, pos, stop);
        }
    }

    /**
     * Removes the entry at a zero-based position; a position at or past size throws
     * IllegalArgumentException.
     */
    public void deleteIndex(int index) {
        Node[] node = new Node[]{root};
        int[] pos = new int[]{-1};
        jumpTo(0, node, pos, index);
        if (node[0] == null) {
            throw new IllegalArgumentException("Cannot find id");
        }
        deleteIndex(node[0], pos[0]);
    }

    /**
     * Ancestor counts are lowered first, walking up through the reverse index, because deleteImpl
     * adjusts counts only at and below n. The underflow returned for n is then repaired one level
     * at a time; if it reaches the tree root, the root is replaced by its first child.
     */
    protected void deleteIndex(Node n, final int pos) {
        if (pos < 0 || pos >= n.getN()) {
            throw new IllegalArgumentException();
        }
        for (Node c = n, p = n.getParent(); p != null; c = p, p = p.getParent()) {
            int slot = p.indexOfNode(c);
            p.setNodesCount(slot, p.getNodesCount(slot) - 1);
        }
        int code = deleteImpl(n, pos, null);
        while (code == UNDERFLOW) {
            Node p = n.getParent();
            if (p != null) {
                int index = p.indexOfNode(n);
                code = fixUnderflow(p, index);
                n = p;
            } else {
                Node oldRoot = root;
                root = oldRoot.getNode(0);
                if (root != null) {
                    root.setParent(null);
                }
                changeRoot(null, root);
                break;
            }
        }
    }

    /**
     * The iterator starts on entry start, so the first hasNext() reports it without moving, and
     * every later hasNext() advances the shared cursor. hasNext() must therefore be called before
     * each next(), and next() only reads the current slot. A start at or past size throws at once.
     */
    public Iterator<Entry> iterator(int start) {
        final Node[] node = new Node[]{root};
        final int[] pos = new int[]{-1};
        int ns = start;
        jumpTo(0, node, pos, ns);
        if (node[0] == null) {
            throw new IllegalArgumentException("Cannot find id");
        }

        return new Iterator<Entry>() {

            boolean first = true;

            @Override
            public boolean hasNext() {
                if (first) {
                    first = false;
                    return true;
                }
                return AbstractBTree.this.next(node, pos);
            }

            @Override
            public Entry next() {
                if (pos[0] < 0 || pos[0] >= node[0].getN()) {
                    throw new IllegalStateException();
                }
                return node[0].getEntry(pos[0]);
            }

            // Deletes the entry under the cursor and repairs any underflow level by level,
            // replacing the root by its first child if the root empties.
            @Override
            public void remove() {
                if (pos[0] < 0) {
                    throw new IllegalArgumentException();
                }
                Node n = node[0];
                int code = deleteImpl(n, pos[0], null);
                while (code == UNDERFLOW) {
                    Node p = n.getParent();
                    if (p != null) {
                        int index = p.indexOfNode(n);
                        code = fixUnderflow(p, index);
                        n = p;
                    } else {
                        Node oldRoot = root;
                        root = oldRoot.getNode(0);
                        if (root != null) {
                            root.setParent(null);
                        }
                        changeRoot(null, root);
                        break;
                    }
                }
            }
        };
    }

    /*INNER**************************************************************/

    protected class Node {

        /**
         * parent is null for the root. Entries 0..n-1 are sorted, and an internal node uses
         * children 0..n, where child i lies between entries i - 1 and i in key order. A node is a
         * leaf exactly when nodes[0] is null.
         */
        private Node parent;
        private int n;//count of element in nodes
        private Node[] nodes;
        /**
         * nodesCount[i] caches the number of entries in the subtree under child i; the positional
         * searches trust it without recounting.
         */
        private int[] nodesCount;
        /**
         * The reverse map declared next must change with every child slot change, because
         * indexOfNode relies on it instead of scanning.
         */
        private Entry[] entry;//array of N elements
        /*reverse map for fast indexOfNode*/
        @SuppressWarnings({"rawtypes", "unchecked"})
        private ConcurrentMap<Node, Integer> indexOfNodes = new ConcurrentHashMap();

        /**
         * The arrays are sized from the enclosing tree's N, so a Node is tied to the tree that
         * made it.
         */
        public Node() {
            parent = null;
            n = 0;
            nodes = new Node[N + 1];
            nodesCount = new int[N + 1];
            entry = new Entry[N];
        }

        /**
         * @return count of element in nodes array.
         * The elements fill 0...N-1 in element array in case of leaf and to N in case of non leaf
         */
        public int getN() {
            return n;
        }

        public Entry getEntry(int index) {
            return entry[index];
        }

        /**
         * Keys are resolved through the Key object, given this node and the entry's value, so a
         * subclass key may look itself up from them.
         */
        public Object getKey(int index) {
            return entry[index].key.get(this, entry[index].val);
        }

        /**
         * @return count of id elements in id
         * fill 0...N in case of leaf and to N in case of non leaf
         */
        public int getNodesCount(int index) {
            return nodesCount[index];
        }

        public Node getNode(int index) {
            return nodes[index];
        }

        public Node getParent() {
            return parent;
        }

        /**
         * Compares by identity, not with Entry.equals, which checks only values.
         */
        protected boolean contains(Entry e) {
            for (int i = 0; i < n; i++) {
                if (entry[i] == e) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The format, Node{N=n;count,entry;...;count}, is what reconstruct parses.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Node{");
            sb.append("N=").append(n);
            if (n > 0) {
                for (int i = 0; i < n; i++) {
                    sb.append(';').append(nodesCount[i]).append(',').append(entry[i]);
                }
                sb.append(';').append(nodesCount[n]);
            }
            sb.append("}");
            return sb.toString();
        }

        private void setNodesCount(int index, final int count) {
            nodesCount[index] = count;
        }

        /**
         * Shares the entry object with src; the move is reported through entryMoved only when the
         * root is involved.
         */
        private void copyEntry(final int index, final Node src, final int sindex) {
            entry[index] = src.getEntry(sindex);
            if (this == root || src == root) {
                entryMoved(src, this, entry[index]);
            }
        }

        /**
         * Copies child sindex of src, with its count, into slot index. The two-argument remove
         * drops the old child's mapping only if it still points at this slot, so a child already
         * re-mapped by a shift keeps its new slot. The parent link is reset only for a child
         * coming from another node.
         */
        private void copyNode(final int index, final Node src, final int sindex) {
            nodesCount[index] = src.getNodesCount(sindex);
            if (nodes[index] != null) {
                indexOfNodes.remove(nodes[index], index);
            }
            nodes[index] = src.getNode(sindex);
            if (nodes[index] != null) {
                indexOfNodes.put(nodes[index], index);
            }
            if (src != this && nodes[index] != null) {
                nodes[index].setParent(this);
            }
        }

        /**
         * Unlike copyEntry, this reports every store to entryAdded.
         */
        private void setEntry(final int index, final Entry entry) {
            this.entry[index] = entry;
            entryAdded(this, entry);
        }

        /**
         * Keeps the reverse map and the parent link in step with the slot; the child count is left
         * for the caller to set.
         */
        private void setNode(final int index, final Node node) {
            if (node == null) {
                if (nodes[index] != null) {
                    indexOfNodes.remove(nodes[index], index);
                    nodes[index] = null;
                }
            } else if (nodes[index] != node) {
                if (nodes[index] != null) {
                    indexOfNodes.remove(nodes[index], index);
                }
                nodes[index] = node;
                indexOfNodes.put(nodes[index], index);
                node.setParent(this);
            }
        }

        private void incN() {
            ++n;
        }

        private void setN(final int n) {
            this.n = n;
        }

        private void decN() {
            --n;
        }

        /**
         * Sets the parent node.
         */
        private void setParent(final Node node) {
            parent = node;
        }

        /**
         * @param node Node that must be in id as child
         * @return Index of pid in id
         */
        private int indexOfNode(final Node node) {
            // Slot of a child, looked up in the reverse map; -1 when the map has no mapping for
            // it.
            Integer index = indexOfNodes.get(node);
            if (index == null) {
                for (int i = 0; i <= this.n; i++) {
                    if (this.nodes[i] == node) {
                        System.out.println("Found nid=" + node);
                        System.out.println("Found pid=" + this.parent);
                        System.out.println("Found ion=" + indexOfNodes);
                        System.out.println("Found nodes=" + Arrays.toString(this.nodes));
                    }
                }
            }
            return index != null ? index : -1;
        }

        /**
         * Shifts keys and pids in id up by one position, from start to end.
         *
         * @param start start shift
         * @param end   end shift
         */
        private void shiftUp(final int start, final int end) {
            // Moves entries start..end-1 one place right, and children start+1..end to
            // start+2..end+1 with their counts, leaving n unchanged. Entry slot start and child
            // slot start + 1 are then free for the caller.
            if (nodes[0] == null) {
                for (int i = end; i > start; i--) {
                    entry[i] = entry[i - 1];
                    nodes[i + 1] = nodes[i];
                    nodesCount[i + 1] = nodesCount[i];
                }
            } else {
                for (int i = end; i > start; i--) {
                    entry[i] = entry[i - 1];
                    nodes[i + 1] = nodes[i];
                    indexOfNodes.put(nodes[i + 1], i + 1);
                    nodesCount[i + 1] = nodesCount[i];
                }
            }
        }

        /**
         * Appends entries start..src.n-1 of src to this node and, for an internal src, children
         * start..src.n with their counts, moving their reverse-map entries and parent links here.
         * src keeps start - 1 entries, so its entry at start - 1 sits just past its end for the
         * caller to take.
         */
        private void move(Node src, final int start) {
            int end = src.n;
            if (src.nodes[0] == null) {
                for (int i = start; i < end; i++) {
                    entry[n] = src.entry[i];
                    ++n;
                }
            } else {
                for (int i = start; i < end; i++) {
                    entry[n] = src.entry[i];
                    nodes[n] = src.nodes[i];
                    indexOfNodes.put(nodes[n], n);
                    src.indexOfNodes.remove(nodes[n]);
                    Node node = getNode(n);
                    node.setParent(this);
                    nodesCount[n] = src.nodesCount[i];
                    ++n;
                }
                nodes[n] = src.nodes[end];
                indexOfNodes.put(nodes[n], n);
                src.indexOfNodes.remove(nodes[n]);
                Node node = getNode(n);
                node.setParent(this);
                nodesCount[n] = src.nodesCount[end];
            }
            if (this == root || src == root) {
                entriesMoved(src, this, start, end);
            }
            src.setN(start - 1);
        }

        /**
         * Shifts keys and pids in id down by one position, from start to the end.
         *
         * @param start start shift
         */
        private void shiftDown(int start) {
            // Removes entry start - 1, closes the gap and decrements n. For an internal node,
            // child start - 1 is dropped and children start..n shift down; when start equals n,
            // the last entry and the last child slot are dropped. A start past n changes nothing.
            int end = n;
            if (nodes[0] == null) {
                for (int i = start; i < end; i++) {
                    entry[i - 1] = entry[i];
                }
            } else if (start < end) {
                indexOfNodes.remove(nodes[start - 1]);
                for (int i = start; i < end; i++) {
                    entry[i - 1] = entry[i];
                    nodes[i - 1] = nodes[i];
                    indexOfNodes.put(nodes[i - 1], i - 1);
                    nodesCount[i - 1] = nodesCount[i];
                }
                nodes[end - 1] = nodes[end];
                nodesCount[end - 1] = nodesCount[end];
                nodes[end] = null;
                nodesCount[end] = 0;
            } else if (start == end) {
                nodes[end] = null;
                nodesCount[end] = 0;
            } else {
                return;
            }
            --n;
        }

        /**
         * Shifts keys and pids in id up by one position, from start to the end.
         *
         * @param start start shift
         */
        private void shiftUp(int start) {
            // Opens entry slot start and child slot start, shifting entries start..n-1 and
            // children start..n one place right, and increments n; the caller fills both opened
            // slots. A leaf only moves entries and clears child slot n + 1. The node needs n < N.
            if (nodes[0] == null) {
                nodes[n + 1] = null;
                nodesCount[n + 1] = 0;
                for (int i = n; start < i; i--) {
                    entry[i] = entry[i - 1];
                }
            } else {
                nodes[n + 1] = nodes[n];
                indexOfNodes.put(nodes[n + 1], n + 1);
                nodesCount[n + 1] = nodesCount[n];
                for (int i = n; start < i; i--) {
                    entry[i] = entry[i - 1];
                    nodes[i] = nodes[i - 1];
                    indexOfNodes.put(nodes[i], i);
                    nodesCount[i] = nodesCount[i - 1];
                }
            }
            ++n;
        }

        /**
         * Number of readers currently using this node's keys, changed only through fldUsing, so
         * increments and decrements are atomic.
         */
        volatile int using = 0;

        /**
         * Only the 0 -> 1 transition calls forbidFree and only the 1 -> 0 transition calls
         * permitFree, so overlapping users share one forbid. Every call must be matched by
         * stopUsingKeys, which callers do in finally blocks.
         */
        private void startUsingKeys() {
            if (fldUsing.getAndIncrement(this) == 0) {
                forbidFree(this);
            }
        }

        private void stopUsingKeys() {
            if (fldUsing.decrementAndGet(this) == 0) {
                permitFree(this);
            }
        }

        /**
         * The slot argument is ignored; the whole node is marked in use.
         */
        private void startUsingKeys(int i) {
            startUsingKeys();
        }
    }
    /**
     * Updater over Node.using, giving every node an atomic counter without an AtomicInteger object
     * per node.
     */
    private final static AtomicIntegerFieldUpdater<Node> fldUsing
            = AtomicIntegerFieldUpdater.newUpdater(Node.class, "using");

    /**
     * Dumps the tree breadth-first, using the LinkedList as a queue: a BEGIN line, one
     * Node.toString line per node, then END. reconstruct reads this layout back in the same order.
     */
    public String print() {
        StringBuilder sb = new StringBuilder("BEGIN\n");
        if (root != null) {
            Deque<Node> stack = new LinkedList<>();
            stack.add(root);
            for (Node p = stack.poll(); p != null; p = stack.poll()) {
                sb.append(p).append("\n");
                if (p.n > 0) {
                    for (int i = 0; i < p.n + 1; i++) {
                        if (p.nodes[i] != null) {
                            stack.add(p.nodes[i]);
                        }
                    }
                }
            }
        }
        sb.append("END");
        return sb.toString();
    }

    /**
     * Parses an optional minus sign and decimal digits starting at pos[0], and leaves pos[0] on
     * the first character after them. Example: at "-12;" it returns -12 with pos[0] on ';'. A
     * digit run reaching the end of the string throws StringIndexOutOfBoundsException, because
     * charAt is called past it.
     */
    private int getInt(String s, int[] pos) {
        int a = 0;
        boolean minus = s.charAt(pos[0]) == '-';
        if (minus) {
            ++pos[0];
        }
        while (Character.isDigit(s.charAt(pos[0]))) {
            a *= 10;
            a += Character.digit(s.charAt(pos[0]++), 10);
        }
        if (minus) {
            a = -a;
        }
        return a;
    }

    /**
     * Rebuilds the shape written by print. Lines are skipped until one ends in BEGIN; then each
     * line describes the next node taken from a queue, so children are created in the
     * breadth-first order in which they were printed. A child is created only for a count above
     * zero. Each key must print as a decimal integer, and each entry gets an Integer key and the
     * same value val, narrowed to int. Counts are taken as written, not recomputed.
     */
    public void reconstruct(BufferedReader reader, long val) throws IOException {
        String line = reader.readLine();
        while (line != null && !line.endsWith("BEGIN")) {
            line = reader.readLine();
        }
        if (line == null) {
            return;
        }
        root = new Node();
        Deque<Node> stack = new LinkedList<>();
        stack.add(root);
        int[] pos = new int[1];
        for (Node p = stack.poll(); p != null; p = stack.poll()) {
            line = reader.readLine();
            if (line == null || "END".equals(line)) {
                break;
            }
            // After the fixed prefix, each field is reached by skipping its one-character
            // separator or the literal entry prefix.
            pos[0] = "Node{N=".length();
            int n = getInt(line, pos);
            p.n = n;
            for (int i = 0; i < p.n; i++) {
                ++pos[0];
                n = getInt(line, pos);
                p.nodesCount[i] = n;

                if (n > 0) {
                    p.nodes[i] = new Node();
                    p.nodes[i].parent = p;
                    p.indexOfNodes.put(p.nodes[i], i);
                    stack.add(p.nodes[i]);
                }
                pos[0] = ",Entry{key=".length() + pos[0];
                n = getInt(line, pos);
                p.entry[i] = new Entry(n, (int) val);
                ++pos[0];
            }
            ++pos[0];
            n = getInt(line, pos);
            p.nodesCount[p.n] = n;
            if (n > 0) {
                p.nodes[p.n] = new Node();
                p.nodes[p.n].parent = p;
                p.indexOfNodes.put(p.nodes[p.n], p.n);
                stack.add(p.nodes[p.n]);
            }
        }
    }

    /**
     * Breadth-first structural check that stops at the first problem and appends its description
     * to sb. The root must have no parent; no node may be empty or hold a null entry among 0..n-1;
     * a node's children must be all present or all absent; each child must point back to its
     * parent; and no node may be reached twice. An empty root passes, and counts and key order are
     * not checked.
     */
    public boolean check(final StringBuilder sb) {
        if (root == null) {
            return true;
        }
        if (root.parent != null) {
            sb.append("Root has parent");
            return false;
        }
        if (root.n == 0) {
            return true;
        }
        Set<Node> used = new HashSet<>();
        Deque<Node> stack = new LinkedList<>();
        stack.add(root);
        used.add(root);
        for (Node p = stack.poll(); p != null; p = stack.poll()) {
            if (p.n == 0) {
                sb.append("Empty element");
                return false;
            }
            for (int i = 0; i < p.n; i++) {
                if (p.entry[i] == null) {
                    sb.append("There is null entry " + p);
                    return false;
                }
            }
            for (int i = 0; i < p.n + 1; i++) {
                if (p.nodes[i] == null && p.nodes[0] != null) {
                    sb.append("Non null nodes in leaf ").append(i).append(" -> ").append(p);
                    return false;
                }
                if (p.nodes[i] != null && p.nodes[0] == null) {
                    sb.append("Null nodes in non-leaf ").append(i).append(" -> ").append(p);
                    return false;
                }
                if (p.nodes[i] != null && p.nodes[i].parent != p) {
                    sb.append("Wrong parrent ").append(i).append(" -> ").append(p);
                    return false;
                }
                if (p.nodes[i] != null) {
                    if (used.contains(p.nodes[i])) {
                        sb.append("Cycle dependency ").append(i).append(" -> ").append(p);
                        return false;
                    }
                    used.add(p.nodes[i]);
                    stack.add(p.nodes[i]);
                }
            }
        }
        return true;
    }

    /**
     * Equality and hashing use only the value, so two entries with different keys but the same
     * value are equal.
     */
    public class Entry {

        /**
         * Replaced by the subclass's cached key once the entry goes through insert.
         */
        Key key;
        int val;

        /**
         * Wraps any key object, including null, in a KeyImpl.
         */
        Entry(final Object key, final int val) {
            this.key = new AbstractBTree.KeyImpl(key);
            this.val = val;
        }

        /**
         * Lets the subclass derive the key from the value alone; used by the bulk builds and by
         * copies.
         */
        Entry(final int val) {
            this.key = createCachedKey(val);
            this.val = val;
        }

        /**
         * Resolves the key without a node.
         */
        public Object getKey() {
            return key.get(null, val);
        }

        public int getValue() {
            return val;
        }

        /**
         * Depends only on val: 59 * 5 + val, so val 3 hashes to 298.
         */
        @Override
        public int hashCode() {
            int hash = 5;
            hash = 59 * hash + this.val;
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Entry other = (Entry) obj;
            if (this.val != other.val) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return "Entry{" + "key=" + key + '}';
        }

        private void remove() {
        }

        private void startUsing() {
            key = createCachedKey(key, val);
        }
    }

    /**
     * Plain key wrapper whose get returns the stored object, whatever node and position are given.
     */
    protected class KeyImpl implements Key {
        private final Object key;

        public KeyImpl(Object key) {
            this.key = key;
        }

        @Override
        public Object get(final Node node, final int pos) {
            return key;
        }

    }
    /**
     * Key resolution hook; the callers in this class pass the owning node, or null, and the
     * entry's value as pos.
     */
    protected interface Key {

        public Object get(Node node, int pos);
    }

    /**
     * Predicate over a single int value.
     */
    public interface ValueCriteria {
        public boolean compare(int value);
    }

    /**
     * Sequence of int values with a known size; initialize reads exactly size() values through
     * next(), in order.
     */
    public interface IntIterator {

        public int size();

        public int cursor();

        public int next();

        public int current();
    }
}
