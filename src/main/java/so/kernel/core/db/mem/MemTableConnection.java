/*
 * Reads one table in the order of one sort column, in pages of 100 rows. Pages sit in a weak cache
 * keyed by page id, and up to five are also held strongly in a small array so they are not
 * collected. getRow finds or creates the page for an index and has the file table load it when the
 * row is missing or unloaded. Searches try the held pages first, then bisect across the range page
 * by page, with a two-element border array narrowing the range each step. reset clears all pages
 * after the table's revision changes.
 */
package so.kernel.core.db.mem;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;

import so.kernel.core.db.ModifiableTableConnection;
import so.kernel.core.db.Row;
import so.kernel.core.db.Table;
import so.kernel.core.db.TableConnection;
import so.kernel.core.db.fs.FSTable;
import so.util.HashMapInt;

public class MemTableConnection implements TableConnection {

    /**
     * Row r lives in page r / 100, so row 250 is in page 2, covering rows 200 to 299.
     */
    private static final int MAX_PAGE_SIZE = 100;
    /**
     * Number of pages held strongly in pages; the rest stay only in the weak cache.
     */
    private static final int MAX_PAGES = 5;

    /**
     * Weak cache slot for a page, keeping the page id so the slot can be removed after the page is
     * collected.
     */
    private static class Entry extends WeakReference<MemPage> {

        private final int pid;

        Entry(int pid, MemPage page, ReferenceQueue<Object> rQueue) {
            super(page, rQueue);
            this.pid = pid;
        }

        int getPageId() {
            return pid;
        }

        MemPage getPage() {
            return get();
        }

        @Override
        public int hashCode() {
            return pid;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Entry) {
                Entry other = (Entry) o;
                return this.pid == other.pid;
            }
            return false;
        }
    }

    // Search key; switches to string comparison once the types turn out incompatible.
    private static class Val {

        /**
         * While type is still 0, comparison goes through compImpl; the first ClassCastException
         * switches the key to STR for every later comparison.
         */
        private static final int VALUE = 1;
        private static final int STR = 2;
        private Object target;
        private int type = 0;

        public Val(Object target) {
            this.target = target;
        }

        /**
         * A negative result means the row value sorts before the key. Byte arrays compare byte by
         * byte as signed values, then by length, so {1,2} against {1,2,3} gives -1; any other
         * non-Comparable value gives -1.
         */
        private int compImpl(Object value) {
            if (value instanceof Comparable) {
                return ((Comparable) value).compareTo(target);
            } else if (value instanceof byte[] && target instanceof byte[]) {
                byte[] a = (byte[]) value;
                byte[] b = (byte[]) target;
                int max = Math.min(a.length, b.length);
                for (int i = 0; i < max; i++) {
                    if (a[i] < b[i]) {
                        return -1;
                    } else if (a[i] > b[i]) {
                        return 1;
                    }
                }
                return a.length < b.length ? -1 : a.length == b.length ? 0 : 1;
            }
            return -1;
        }

        private int compStr(String value) {
            return value.compareTo((String) target);
        }

        private int compValue(Object value) {
            if (value instanceof Comparable) {
                return ((Comparable) value).compareTo(target);
            } else {
                return -1;
            }
        }

        /**
         * On a type clash the key becomes its string and the call repeats in string mode; an
         * Integer 5 row against a String "7" key then compares "5" with "7" and returns a negative
         * number.
         */
        private int comp(Object value) {
            if (target == null) {
                return 1;
            }
            switch (type) {
                case VALUE:
                    return compValue(value);
                case STR:
                    return compStr(toString(value));
                default:
                    try {
                        return compImpl(value);
                    } catch (ClassCastException e) {
                        tryToConvert(value);
                        return comp(value);
                    }
            }
        }

        private String toString(Object value) {
            return value.toString();
        }

        private void tryToConvert(Object value) {
            if (!(target instanceof String)) {
                target = target.toString();
            }
            type = STR;
        }

        static Val create(Object val) {
            if (val == null) {
                return null;
            }
            return new Val(val);
        }
    }
    /**
     * Strong references to up to five pages in insertion order, oldest at index 0, keeping them
     * from being collected out of cachedPages.
     */
    private final MemPage pages[] = new MemPage[MAX_PAGES];
    private final ReferenceQueue<Object> rQueue = new ReferenceQueue<Object>();
    private final HashMapInt<Entry> cachedPages = new HashMapInt<Entry>();
    private final AbstractMemTable table;
    private final int scolumn;
    private int revision;

    MemTableConnection(AbstractMemTable table, int scolumn) {
        this.table = table;
        this.scolumn = scolumn;
        this.revision = table.getRevision();
    }

    public int getRevision() {
        return revision;
    }

    private void expungeStalepages() {
        for (Object r = rQueue.poll(); r != null; r = rQueue.poll()) {
            Entry e = (Entry) r;
            if (cachedPages.get(e.getPageId()) == e) {
                cachedPages.remove(e.getPageId());
            }
        }
    }

    private int belongsToPageId(int rIndex) {
        return rIndex / MAX_PAGE_SIZE;
    }

    /**
     * A page already present is left where it is. When all five slots are full, the oldest page is
     * dropped by shifting the others down one, and the new page goes last.
     */
    private void addToPage(MemPage page) {
        int i = 0;
        for (; i < MAX_PAGES && pages[i] != null; i++) {
            if (pages[i] == page) {
                return;
            }
        }
        if (i == MAX_PAGES) {
            for (int j = 1; j < MAX_PAGES; j++) {
                pages[j - 1] = pages[j];
            }
            i--;
        }
        pages[i] = page;
    }

    /**
     * A page found in the weak cache is also put in the held array so it stays reachable while in
     * use.
     */
    private MemPage findPage(int pid) {
        expungeStalepages();
        Entry e = cachedPages.get(pid);
        if (e == null) {
            return null;
        }
        MemPage page = e.getPage();
        addToPage(page);
        return page;
    }

    /**
     * The last page may be short: with 250 rows, page 2 starts at 200 and gets length 50, since
     * 300 is not below 250.
     */
    private MemPage createPage(int pid) {
        int start = pid * MAX_PAGE_SIZE;
        int len = (start + MAX_PAGE_SIZE) < getSize()
                ? MAX_PAGE_SIZE
                : getSize() - start;
        MemPage page = new MemPage(this);
        page.setPageInfo(getIndexField(), start, len);
        cachedPages.put(pid, new Entry(pid, page, rQueue));
        addToPage(page);
        return page;
    }

    /**
     * Negative means the row's sort value comes before the key.
     */
    private int comp(int row, Val target) throws IOException {
        Object value = getValue(row, scolumn);
        return comp(value, target);
    }

    /**
     * Nulls sort after every value, as in the sort indexes, and two nulls are equal.
     */
    private int comp(Object value, Val target) {
        // Nulls sort after every value, as in the sort indexes, and two nulls are equal.
        if (value == null && target == null) {
            return 0;
        } else if (value == null) {
            return 1;
        } else if (target == null) {
            return -1;
        }
        return target.comp(value);
    }

    /**
     * Searches one page within the range border[0] (inclusive) to border[1] (exclusive) and
     * narrows that range in place so the caller can continue elsewhere. It tests the page's first
     * and last rows before bisecting inside it. With equal set it returns a matching index or -1.
     * Example: page 100..199, border {0,500}, key above row 199 gives border {200,500} and -1.
     */
    private int findInPage(MemPage page, Val value, int[] border, boolean equal)
            throws IOException {

        int start = page.getStartRow();
        int end = start + page.getRowCount();
        // The page lies outside the remaining range, so nothing is learned and the border is
        // unchanged.
        if ((border[1] <= start) || (border[0] >= end)) {
            return -1;
        }

        int cmp;
        if (border[0] <= start) {
            cmp = comp(start, value);

            // First row already above the key, so every row from start on is above it and the
            // range ends at start.
            if (cmp > 0) {
                border[1] = start;
                return !equal && border[0] == border[1] ? border[0] : -1;
            } else if (cmp == 0) {
                return start;
            }

            // First row below the key, so the search can start after it.
            border[0] = start + 1;
        }

        // The last row is tested only while it is still inside the range.
        if (end <= border[1]) {
            cmp = comp(end - 1, value);
            if (cmp < 0) {
                border[0] = end;
                return !equal && border[0] == border[1] ? border[0] : -1;
            } else if (cmp == 0) {
                return end - 1;
            }

            border[1] = end - 1;
        }

        int s = Math.max(border[0], start);
        int e = Math.min(border[1], end) - 1;
        while (s <= e) {
            int m = (s + e) / 2;
            cmp = comp(m, value);
            if (cmp == 0) {
                return m;
            }
            if (cmp < 0) {
                s = m + 1;
            } else {
                e = m - 1;
            }
        }
        // After the loop s is one past e: s is the first row of this page above the key and e the
        // last below it, leaving border[0] one above border[1].
        border[0] = s;
        border[1] = e;

        return equal ? -1 : e;
    }

    /**
     * Tries only the held pages, in array order, so a search can end without creating a page;
     * stops at the first result other than -1.
     */
    private synchronized int findInMem(Val value, int[] border, boolean equal)
            throws IOException {
        int rval = -1;
        for (int i = 0; rval == -1 && i < pages.length && pages[i] != null; i++) {
            MemPage page = pages[i];
            rval = findInPage(page, value, border, equal);
        }
        return rval;
    }

    /**
     * Takes the page holding the middle row, lets findInPage search it and narrow the border, and
     * repeats on what remains; each step may load a page through getRow.
     */
    private int binarySearch(Val value, int[] border, boolean equal)
            throws IOException {
        int s = border[0];
        int e = border[1] - 1;
        while (s <= e) {
            int m = (s + e) / 2;
            MemPage page = getMemPage(m);
            int rval = findInPage(page, value, border, equal);
            if (rval != -1) {
                return rval;
            }
            s = border[0];
            e = border[1] - 1;
        }
        return equal ? -1 : e;
    }

    /**
     * Synchronized so two threads asking for the same page id do not each create and cache their
     * own page.
     */
    private synchronized MemPage getMemPage(int rIndex) {
        int pid = belongsToPageId(rIndex);
        MemPage page = findPage(pid);
        if (page == null) {
            page = createPage(pid);
        }
        return page;
    }

    MemRow getGlobalRow(int pos) {
        return ((AbstractMemTable) getTable()).getGlobalRow(pos);
    }

    /**
     * Decides under the page lock whether loading is needed and marks the wanted row, then calls
     * loadPage after releasing that lock.
     */
    protected Row getRow(int rIndex) throws IOException {
        MemPage page = getMemPage(rIndex);
        Row row;
        boolean toLoad = false;
        synchronized (page) {
            row = page.getRow(rIndex);
            if ((row == null) || (row.isLoaded() == false)) {
                toLoad = true;
                page.setNeedRow(rIndex);
            }
        }
        if (toLoad) {
            FSTable fsTable = ((AbstractMemTable) getTable()).getFSTable();
            fsTable.loadPage(page);
            // An existing row that was not loaded is returned as the same object; only a missing
            // row is read again from the page.
            if (row == null) {
                row = page.getRow(rIndex);
            }
        }
        return row;
    }

    public Table getTable() {
        return table;
    }

    public int getColumnCount() {
        return table.getColumnCount();
    }

    public int getIndexField() {
        return scolumn;
    }

    public int getSize() {
        return ((AbstractMemTable) getTable()).getFSTable().getRowsCount();
    }

    public Object getValue(int row, int column) throws IOException {
        // Locks the table so reading the row and its column cannot interleave with other
        // table-locked calls such as reset.
        synchronized (getTable()) {
            Row r = getRow(row);
            return r.get(column);
        }
    }

    public int indexOf(Object value) throws IOException {
        return indexOf(value, 0, getSize());
    }

    /**
     * toIndex -1 means the current row count. Returns some row equal to the target in [fromIndex,
     * toIndex), not always the first; an empty range gives -1 before any row is read.
     */
    public int indexOf(Object target, int fromIndex, int toIndex)
            throws IOException {
        if (toIndex == -1) {
            toIndex = getSize();
        }
        if ((fromIndex < 0) || (fromIndex > toIndex) || (toIndex < 0) || (toIndex > getSize())) {
            throw new IOException("Out of bounds");
        }

        if (fromIndex == toIndex) {
            return -1;
        }

        int rval = -1;
        int border[] = new int[]{fromIndex, toIndex};

        // A null target gives a null key, which comp treats as equal to null values and above all
        // others.
        Val targetValue = Val.create(target);
        rval = findInMem(targetValue, border, true);
        if (rval == -1) {
            rval = binarySearch(targetValue, border, true);
        }

        return rval;
    }

    public int firstIndexOf(Object value) throws IOException {
        return firstIndexOf(value, 0, getSize());
    }

    public int firstIndexOf(Object value, int fromIndex, int toIndex)
            throws IOException {
        if (toIndex == -1) {
            toIndex = getSize();
        }
        if ((fromIndex < 0) || (fromIndex > toIndex) || (toIndex < 0) || (toIndex > getSize())) {
            throw new IOException("Out of bounds");
        }
        // Walks back from any match while rows still equal the value; with matches at 4, 5 and 6
        // and indexOf landing on 5, the result is 4.
        int index = indexOf(value, fromIndex, toIndex);
        if (index != -1) {
            Val val = Val.create(value);

            int nindex = index;
            index = -1;
            for (; nindex >= fromIndex && comp(nindex, val) == 0; nindex--) {
                index = nindex;
            }
        }
        return index;
    }

    public int lastIndexOf(Object value) throws IOException {
        return lastIndexOf(value, 0, getSize());
    }

    public int lastIndexOf(Object value, int fromIndex, int toIndex)
            throws IOException {
        if (toIndex == -1) {
            toIndex = getSize();
        }

        if ((fromIndex < 0) || (fromIndex > toIndex) || (toIndex < 0) || (toIndex > getSize())) {
            throw new IOException("Out of bounds");
        }
        // Walks forward from the match while rows still equal the value, stopping before toIndex.
        int index = indexOf(value, fromIndex, toIndex);
        if (index != -1) {
            Val val = Val.create(value);

            int nindex = index;
            index = -1;
            for (; nindex < toIndex && comp(nindex, val) == 0; nindex++) {
                index = nindex;
            }
        }
        return index;
    }

    /**
     * For another column, finds a row with the value through that column's connection and reads
     * its sort-column value. It then scans this connection from the first row with that sort value
     * and returns the first whose column equals value.
     */
    public int indexOf(Object value, int column) throws IOException {
        if (column == scolumn) {
            return indexOf(value);
        } else {
            int index = getTable().getConnection(column).indexOf(value);
            if (index == -1) {
                return index;
            }
            Object value1 = getTable().getConnection(column).getValue(index, scolumn);
            int i = firstIndexOf(value1);
            if (i == -1) {
                return i;
            }
            Val val = Val.create(value1);
            Val target = Val.create(value);
            while (i < getSize()) {
                int cmp = comp(i, val);
                // Rows are ordered by the sort column, so once it passes the key no later row can
                // share it.
                if (cmp > 0) {
                    break;
                } else if (cmp == 0) {
                    Object currVal = getValue(i, column);
                    if (comp(currVal, target) == 0) {
                        return i;
                    }
                }
                i++;
            }
        }
        return -1;
    }

    /**
     * Gets a nearby index from a search that does not need an exact match, then moves down while
     * the row before is not below the value.
     */
    public int smaller(Object value) throws IOException {
        int size = getSize();
        int rval = -1;
        int border[] = new int[]{0, size};
        Val val = Val.create(value);

        rval = findInMem(val, border, false);
        if (rval == -1) {
            rval = binarySearch(val, border, false);
        }

        int nindex;
        if ((rval != -1) && (rval < size)) {
            nindex = rval - 1;
            for (; nindex >= 0 && comp(nindex, val) >= 0; nindex--) {
                rval = nindex;
            }
        }
        return rval;
    }

    /**
     * Steps back once if the found row is above the value, then moves up while the next row is not
     * above it.
     */
    public int bigger(Object value) throws IOException {
        int size = getSize();
        int rval = -1;
        int border[] = new int[]{0, size};
        Val val = Val.create(value);

        rval = findInMem(val, border, false);
        if (rval == -1) {
            rval = binarySearch(val, border, false);
        }

        int max;
        int nindex;
        if ((rval != -1) && (rval < size)) {
            if (comp(rval, val) > 0) {
                rval = rval - 1;
            }
            max = getSize();
            nindex = rval + 1;
            for (; nindex < max && comp(nindex, val) <= 0; nindex++) {
                rval = nindex;
            }
        }

        return rval;
    }

    public ModifiableTableConnection lockTable() throws IOException {
        // Each call returns a new write view on this connection's table and sort column.
        return new MemModifiableTableConnection(this);
    }

    void unlock(MemModifiableTableConnection con) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void close() throws IOException {
        throw new UnsupportedOperationException();
    }

    public boolean isReady() {
        return ((AbstractMemTable)getTable()).getFSTable().isReady(scolumn);
    }
    
    /**
     * Runs the task at once when the sort column is ready, otherwise queues it with the file table
     * for that column; a null task is ignored.
     */
    @Override
    public void addTask(Runnable task) {
        if (task == null) {
            return;
        }
        if (isReady()) {
            task.run();
        } else {
            ((AbstractMemTable)getTable()).getFSTable().addTask(scolumn, task);
        }
    }

    /**
     * Clears every page still in the weak cache and every held page, then empties both, so later
     * reads create new pages stamped with the new revision. A held page may be cleared twice; the
     * second call finds no rows left to unlink.
     */
    synchronized void reset() {
        revision = table.getRevision();
        
        Iterator<Entry> it= cachedPages.values().iterator();
        while (it.hasNext()) {
            Entry entry = it.next();
            MemPage page = entry.getPage();
            if (page != null) {
                page.clear();
            }
        }
        cachedPages.clear();
        for (int i = 0; i < pages.length; ++i) {
            if (pages[i] != null) {
                pages[i].clear();
                pages[i] = null;
            }
        }
    }
}
