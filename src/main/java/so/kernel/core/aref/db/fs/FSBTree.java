package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;

/**
 * B-Tree implementation of Sort Index. Keys of the root node are held
 * strongly, keys of other nodes weakly; missing keys are loaded from the
 * row data of the table.
 *
 * One instance of FSBTree is created per sorted column of a table.
 */
public class FSBTree extends AbstractBTree {
    private final int column;
    private final ArefRowsDataAccessor rd;
    private final ArefRowsIdAccessor rid;

    /**
     * Node order is fixed at 256; column is the row data column whose values are the keys.
     */
    public FSBTree(int column, ArefRowsDataAccessor rd, ArefRowsIdAccessor rid)
    {
        super(256);
        this.column = column;
        this.rd = rd;
        this.rid = rid;
    }
    
    /**
     * Keys are not stored on disk in the tree; they are read back from row data through the row
     * id, so a failed read is rethrown unchecked.
     */
    private Object loadKey(int rowId) {
        try {
            long pos = rid.get(rowId);
            return rd.getValue(pos, column);
        } catch (IOException ex) {
            Logger.getLogger(FSBTree.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        }
    }

    @Override
    protected void forbidFree(Node node) {
        // Do not need to do this for memory version.
    }

    @Override
    protected void permitFree(Node node) {
        // Do not need to do this for memory version.
    }

    @Override
    protected Key createCachedKey(Key key, int pos) {
        return key;
    }

    @Override
    protected Key createCachedKey(int pos) {
        return new WeakKey();
    }

    /**
     * Copies a key without forcing a load: a cleared weak key stays clear and an unloaded
     * LoadableStrongKey stays unloaded.
     */
    @Override
    protected Key cloneKey(Key key, int val) {
        if (key instanceof WeakKey) {
            Object a = ((WeakKey) key).ref.get();
            // The weak reference is not there, so return a clear weak key
            if (a == null)
                return new WeakKey();
            if (a == NULL)
                a = null;
            return new WeakKey(a);
        } else if (key instanceof StrongKey) {
            return new StrongKey(key.get(null, val));
        } else if (key instanceof LoadableStrongKey) {
            Object a = ((LoadableStrongKey) key).key;
            if (a == NULL)
                return new LoadableStrongKey();
            return new StrongKey(a);
        } else {
            throw new UnsupportedOperationException("Unknown key. " + key);
        }
    }

    /**
     * Non-root entries hold their key weakly so the GC may drop it; it is reloaded from row data
     * when needed.
     */
    private void changeToWeak(Node node, Entry e) {
        if (e.key instanceof LoadableStrongKey) {
            Object key = ((LoadableStrongKey) e.key).key;
            if (key != NULL)
                e.key = new WeakKey(key);
            else e.key = new WeakKey();
        } else if ( ! (e.key instanceof WeakKey))
            e.key = new WeakKey(e.key.get(node, e.val));
    }

    private void changeToWeak(Node node, int start, int end) {
        for (int i = start; i < end; i++) {
            Entry e = node.getEntry(i);
            changeToWeak(node, e);
        }
    }

    /**
     * Root entries hold their key strongly; a key already collected becomes a LoadableStrongKey
     * that loads on first use.
     */
    private void changeToStrong(Entry e) {
        if (e.key instanceof WeakKey) {
            Object val = ((WeakKey) e.key).ref.get();

            // Keep the cached value if still there, otherwise load the key on demand.
            if (val != null) {
                if (val == NULL)
                    val = null;
                e.key = new StrongKey(val);
            } else {
                e.key = new LoadableStrongKey();
            }
        }
    }

    private void changeToStrong(Node node, int start, int end) {
        for (int i = start; i < end; i++) {
            Entry e = node.getEntry(i);
            changeToStrong(e);
        }
    }

    /**
     * On a root change the old root's entries are weakened and the new root's entries strengthened
     * so only root keys stay pinned.
     */
    @Override
    protected void changeRoot(Node oldRoot, Node root) {
        if (oldRoot != null)
            changeToWeak(oldRoot, 0, oldRoot.getN());
        if (root != null)
            changeToStrong(root, 0, root.getN());
    }

    @Override
    protected void freeNode(Node node) {
        // Do not need to do anything for memory version.
    }

    @Override
    protected void entryMoved(Node src, Node dst, Entry e) {
        // The entry is move from root to other node, which make it non-root.
        if (src == root)
            changeToWeak(dst, e);
        else changeToStrong(e);
    }

    @Override
    protected void entryAdded(Node node, Entry e) {
        // Entries added to the root keep a strong key.
        if (node == root)
            changeToStrong(e);
        else changeToWeak(node, e);
    }

    /**
     * The weak/strong change is applied to src, not dst, over the range start to end.
     */
    @Override
    protected void entriesMoved(Node src, Node dst, int start, int end) {
        // The entries are moved from root to other node, which make them non-root.
        if (src == root)
            changeToWeak(src, start, end);
        else changeToStrong(src, start, end);
    }
    
    /**
     * Sentinel for a null key, distinct from a WeakReference that has been cleared.
     */
    private static final Object NULL = new Object();    
    
    /**
     * Scans the run of equal keys from the floor index for the entry carrying rowId; returns its
     * index, or -1 if the run ends without it.
     */
    public int deleteRowId(int rowId) {
        Object key = loadKey(rowId);
        int index = floorIndex(key);
        if (index < 0) return -1;
        
        Iterator<Entry> it = iterator(index);
        while (it.hasNext()) {
            Entry e = it.next();
            if (compare(key, e.getKey()) != 0) return -1;
            
            if (rowId == e.getValue()) {
                it.remove();
                return index;
            }
            index++;
        }
        
        return -1;
    }
    
    /**
     * Tells whether newKey can replace the key in place without breaking order, by comparing to
     * the neighbour on the side the key moves; moves node and pos as a side effect.
     */
    private boolean keepPlace(int cmp, int index, Node[] node, int[] pos, Object newKey) {
        if (cmp > 0) {
            // Move key to a smaller position
            if (index > 0) {
                previous(node, pos);
                Entry e = node[0].getEntry(pos[0]);
                if (compare(e.getKey(), newKey) > 0)
                    return false;
            }
        } else {
            // Move key to a bigger position
            if (index < size() - 1) {
                next(node, pos);
                Entry e = node[0].getEntry(pos[0]);
                if (compare(e.getKey(), newKey) < 0)
                    return false;
            }
        }
        return true;
    }
    
    /**
     * Changes in place when order allows, otherwise deletes and re-inserts; does nothing if oldKey
     * or rowId is not found.
     */
    public void update(Object oldKey, int rowId, Object newKey) {
        int cmp = compare(oldKey, newKey);
        // If the oldKey and newKey are equal, we do not need to do anything.
        if (cmp == 0) return;
        
        int index = floorIndex(oldKey);
        // Not find oldKey in index. It means the index is built wrong.
        if (index < 0) return;
        
        Node[] node = new Node[] {root};
        int[] pos = new int[]{-1};
        jumpTo(0, node, pos, index);
        if (node[0] == null)
            throw new IllegalStateException("Cannot get idnex=" + index);
        
        do {
            Entry e = node[0].getEntry(pos[0]);
            if (compare(oldKey, e.getKey()) != 0) return;
            
            if (rowId == e.getValue()) {
                Node n = node[0];
                int pos1 = pos[0];
                if (keepPlace(cmp, index, node, pos, newKey)) {
                    if (n == root)
                        e.key = new StrongKey(newKey);
                    else e.key = new WeakKey(newKey);
                }
                else {
                    // pos1 and n were saved before keepPlace moved the cursor, so the original
                    // entry is the one deleted.
                    deleteIndex(n, pos1);
                    insert(newKey, rowId);
                }
                    
                return;
            }
            index++;
        } while (next(node, pos));
    }
    
    /**
     * Drops the whole tree; changeRoot is not called.
     */
    public void clear() {
        root = null;
    }
    
    private class WeakKey implements Key {

        private WeakReference ref;

        private WeakKey(Object key) {
            if (key == null)
                key = NULL;
            ref = new WeakReference<Object>(key);
        }

        public WeakKey() {
            ref = new WeakReference<Object>(null);
        }

        @Override
        public Object get(Node node, int pos) {
            Object val = ref.get();
            if (val == NULL)
                return null;
            if (val == null) {
                val = loadKey(pos);
                if (val == null)
                    val = NULL;
                ref = new WeakReference<Object>(val);
            }
            return val == NULL ? null : val;
        }
    }

    private class StrongKey implements Key {
        private Object key;

        private StrongKey(Object key) {
            this.key = key;
        }

        @Override
        public Object get(Node node, int pos) {
            return key;
        }
    }

    private class LoadableStrongKey implements Key {
        private Object key = NULL;

        @Override
        public Object get(Node node, int pos) {
            // NULL here means not loaded yet; a null loaded key is kept as null and never
            // reloaded.
            if (key == NULL) {
                key = loadKey(pos);
            }
            return key;
        }
    }
}
