/*
 * Buffers newly added rows in memory under negative temporary positions and forwards every other
 * position to the table's underlying rows accessor from getRowsDataAccessor(false). Reads, updates
 * and page loads test a position against the local range, then either serve it from the map or
 * delegate it. A mixed page is split into runs so that each non-local run reaches the underlying
 * loadPage in one call. flush hands all buffered rows to a given accessor in insertion order,
 * returns the temporary and new positions side by side, and empties the buffer, which must happen
 * before it holds BUF_SIZE rows or adds are refused. The replace and reset calls drop the buffer
 * before delegating.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import so.aref.Row;
import so.aref.TableDef;
import so.aref.TableRow;
import so.aref.mem.MemRow;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.util.HashMapInt;

/**
 * The access to change in memory
 */
public class MemArefRowsDataAccessor extends AbstractArefMemIOAccessor implements ArefRowsDataAccessor {

    /**
     * Row capacity of the buffer, also used by MemArefRowsIdAccessor for its id array; it equals
     * STOP - START, so every buffered position falls inside the local range.
     */
    static final int BUF_SIZE = 5_000;

    /**
     * Temporary positions start here and grow by one per buffered row: the first row gets -6000
     * and the 5000th gets -1001, just below STOP. isLocal treats every position in this range as
     * buffered, whatever the underlying accessor uses.
     */
    private static final int START = -6_000;
    private static final int STOP = -1_000;

    /**
     * Returned by getTmpMap; this class itself does not fill it.
     */
    private final HashMapInt<Integer> tmpMap = new HashMapInt();

    /**
     * Buffered rows keyed by temporary position; entries are only ever removed all at once by
     * clear, so the keys run contiguously from START to START + size - 1, which flush relies on.
     */
    private final HashMapInt<Object[]> data;

    public MemArefRowsDataAccessor(FSTableAccessable table) {
        super(table);
        this.data = new HashMapInt();
    }

    private boolean isLocal(long pos) {
        return pos >= START && pos < STOP;
    }

    /**
     * Throws NoSuchElementException for a local-range position that holds no row yet, e.g. -5990
     * when only ten rows (-6000..-5991) are buffered.
     */
    private Object[] getObject(long pos) {
        Object[] obj = data.get((int) pos);
        if (obj == null) {
            throw new NoSuchElementException();
        }
        return obj;
    }

    /**
     * Copies the buffered values into row column by column; the stored array's length sets how
     * many columns are written.
     */
    private boolean fillRow(long pos, Row row) {
        Object[] obj = getObject(pos);
        if (obj != null) {
            for (int i = 0; i < obj.length; i++) {
                row.set(i, obj[i]);
            }
        }
        return obj != null;
    }

    boolean isFull() {
        return data.size() >= BUF_SIZE;
    }

    /**
     * Every delegation fetches the underlying accessor afresh from the table instead of keeping a
     * reference.
     */
    private ArefRowsDataAccessor getAccessor() throws IOException {
        return getTable().getRowsDataAccessor(false);
    }

    @Override
    public int size() throws IOException {
        ArefRowsDataAccessor accessor = getAccessor();
        int asize = accessor.size();
        return asize + data.size();
    }

    @Override
    public void getRow(long pos, Row row) throws IOException {
        if (!isLocal(pos)) {
            getAccessor().getRow(pos, row);
        } else {
            fillRow(pos, row);
        }
    }

    @Override
    public Object getValue(long pos, int column) throws IOException {
        if (isLocal(pos)) {
            Object[] obj = getObject(pos);
            return obj != null ? obj[column] : null;
        } else {
            return getAccessor().getValue(pos, column);
        }
    }

    @Override
    public void loadPage(Row[] rows, long[] pos) throws IOException {
        if (pos == null) {
            throw new NullPointerException();
        }
        loadPage(rows, pos, 0, pos.length);
    }

    @Override
    public void loadPage(Row[] rows, long[] pos, int off, int len) throws IOException {
        if (rows == null || pos == null) {
            throw new NullPointerException();
        }
        // The off + len < 0 test catches int overflow of the sum.
        if (off < 0 || off > pos.length || off > rows.length || len < 0
                || off + len > pos.length || off + len > rows.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
        ArefRowsDataAccessor rd = getAccessor();
        int start = off;
        while (start < off + len) {
            int end = -1;
            // The scan continues while end is unset (-1 satisfies end <= start) and stops at the
            // first local position that is not at start; that row is filled on the next pass.
            for (int i = start; end <= start && i < off + len; i++) {
                if (pos[i] >= START && pos[i] < STOP) {
                    if (start == i) {
                        fillRow(pos[i], rows[i]);
                        start = i + 1;
                    } else {
                        end = i;
                    }
                }
            }
            // no further local row: the rest is loaded from the underlying accessor
            if (end < 0) {
                end = off + len;
            }
            if (end > start) {
                rd.loadPage(rows, pos, start, end - start);
                start = end;
            }
        }
    }

    @Override
    public long addRow(final Row row) throws IOException {
        // Once BUF_SIZE rows are buffered, adds are refused until flush empties the map.
        if (isFull()) {
            throw new IllegalStateException("The buffer is full. Must be invoke flush before insertRow.");
        }
        int pos = START + data.size();
        TableDef def = getTable().getTableDefDB();
        Object[] obj = new Object[def.getColumnCount()];
        for (int i = 0; i < obj.length; i++) {
            obj[i] = row.get(i);
        }
        data.put(pos, obj);
        return pos;
    }

    @Override
    public long addRow(TableRow row) throws IOException {
        if (isFull()) {
            throw new IllegalStateException("The buffer is full. Must be invoke flush before insertRow.");
        }
        int pos = START + data.size();
        TableDef def = getTable().getTableDefDB();
        Object[] obj = new Object[def.getColumnCount()];
        for (int i = 0; i < obj.length; i++) {
            obj[i] = row.get(i);
        }
        data.put(pos, obj);
        return pos;
    }

    @Override
    public long add(Object[] values) throws IOException {
        if (isFull()) {
            throw new IllegalStateException("The buffer is full. Must be invoke flush before insertRow.");
        }
        int pos = START + data.size();
        TableDef def = getTable().getTableDefDB();
        Object[] obj = new Object[def.getColumnCount()];
        System.arraycopy(values, 0, obj, 0, obj.length);
        data.put(pos, obj);
        return pos;
    }

    @Override
    public long[] add(Object[][] values) throws IOException {
        // The whole batch is checked up front, so no row is stored when the batch does not fit.
        // Each stored array keeps its own length rather than the table's column count.
        if (data.size() + values.length >= BUF_SIZE) {
            throw new IllegalStateException("The buffer is full. Must be invoke flush before insertRow.");
        }
        int pos = START + data.size();
        long[] rval = new long[values.length];
        for (int i = 0; i < values.length; i++) {
            Object[] val = new Object[values[i].length];
            System.arraycopy(values[i], 0, val, 0, val.length);
            data.put(pos, val);
            rval[i] = pos;
            pos++;
        }
        return rval;
    }

    @Override
    public long updateRow(long pos, Row row, Row oldRow) throws IOException {
        if (!isLocal(pos)) {
            ArefRowsDataAccessor accessor = getAccessor();
            return accessor.updateRow(pos, row, oldRow);
        } else {
            Object[] values = getObject(pos);
            if (values != null) {
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
            } else {
                return -1;
            }
            return pos;
        }
    }

    @Override
    public long updateColumn(long pos, int column, Object value) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void delete(long pos) throws IOException {
        if (isLocal(pos)) {
            throw new UnsupportedOperationException();
        } else {
            ArefRowsDataAccessor accessor = getAccessor();
            accessor.delete(pos);
        }
    }

    @Override
    public long[] replaceAllRow(Row[] rows) throws IOException {
        data.clear();
        ArefRowsDataAccessor accessor = getAccessor();
        return accessor.replaceAllRow(rows);
    }

    @Override
    public long[] replaceAllRow(TableRow[] rows) throws IOException {
        data.clear();
        ArefRowsDataAccessor accessor = getAccessor();
        return accessor.replaceAllRow(rows);
    }

    @Override
    public long[] replaceAll(Object[][] values) throws IOException {
        data.clear();
        ArefRowsDataAccessor accessor = getAccessor();
        return accessor.replaceAll(values);
    }

    @Override
    public long[] replaceAll(Iterator<Object[]> values, int size) throws IOException {
        data.clear();
        ArefRowsDataAccessor accessor = getAccessor();
        return accessor.replaceAll(values, size);
    }

    @Override
    public void reset() throws IOException {
        data.clear();
        ArefRowsDataAccessor accessor = getAccessor();
        accessor.reset();
    }

    @Override
    public HashMapInt<Integer> getTmpMap() {
        return tmpMap;
    }

    @Override
    public int getBufferSize() {
        return BUF_SIZE;
    }

    /**
     * Collects the buffered rows in position order from START, adds them to rd in one call and
     * returns {temporary positions, positions returned by rd}, index for index; two buffered rows
     * give {{-6000, -5999}, {p0, p1}}. The map is cleared only after rd.add returns, so a throwing
     * add leaves the rows buffered. An empty buffer returns two empty arrays without calling rd.
     */
    long[][] flush(ArefRowsDataAccessor rd) throws IOException {
        if (data.isEmpty()) {
            return new long[2][0];
        }
        Object[][] values = new Object[data.size()][];
        long[][] retval = new long[2][];
        int end = START + data.size();
        retval[0] = new long[data.size()];
        int j = 0;
        for (int i = START; i < end; i++) {
            values[j] = data.get(i);
            retval[0][j++] = i;
        }
        retval[1] = rd.add(values);
        data.clear();
        return retval;
    }

    @Override
    public void copy(ArefRowsDataAccessor src) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long[] copyFrom(ArefRowsDataAccessor src, long[] oldPos) throws IOException {
        long[] rval = new long[oldPos.length];
        Row row = new MemRow(getTable().getTableDefDB().getColumnCount());
        for (int i = 0; i < rval.length; i++) {
            src.getRow(oldPos[i], row);
            rval[i] = addRow(row);
        }
        return rval;
    }

    @Override
    public long copyFrom(ArefRowsDataAccessor src) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long[][] copyFromAndCompact(ArefRowsDataAccessor src, long[][] oldPos) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
