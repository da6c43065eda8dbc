/*
 * Keeps one process-wide registry of FSTable objects keyed by real name: a top-level table's name,
 * or for a child the parent's real name, '$' and its own name. A second map links each parent's
 * real name to its children's keys. Every static method forwards to the single instance. init
 * clears both maps and rebuilds them from the tables file through load, so stored tables are only
 * visible after it runs; create and remove change the maps under the instance lock and then
 * rewrite the whole file with save. The file also supplies NilFSTable, an unregistered table whose
 * rows are only hashed so that compact returns an MD5 fingerprint, and convert, which reuses that
 * row writer's type conversions.
 */
package so.kernel.core.db.fs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import so.kernel.core.db.Page;
import so.kernel.core.db.Row;
import so.kernel.core.db.TableDef;
import so.kernel.core.db.Types;
import so.kernel.core.db.fs.io.RowsDataAccessor;
import so.kernel.core.db.fs.io.RowsIndexAccessor;
import so.kernel.core.db.fs.io.SIndexAccessor;
import so.kernel.core.db.fs.io.TableInfoAccessor;
import so.util.DebugOutput;
import so.util.HashMapInt;

public class FSTableManager {

    /**
     * Created eagerly when the class loads; the synchronized methods lock on this object.
     */
    private static final FSTableManager instance = new FSTableManager();
    /**
     * The value holds the table, or during load only the parent's real name until the second pass
     * builds the table; for example, a grandchild "c" of "orders$lines" is keyed "orders$lines$c".
     */
    private final Map<String, FSTableItem> tables = new HashMap<>();
    /**
     * Parent real name to the keys of its children, in the order they were added; a list is
     * created for the first child and stays in place, possibly empty, after removals.
     */
    private final Map<String, List<String>> children = new HashMap<>();

    private FSTableManager() {
    }

    /**
     * Appends without checking for duplicates, so each child must be linked once; both callers
     * link only when they have just built a new table.
     */
    private void addChild(String parent, String child) {
        List<String> list = children.get(parent);
        if(list == null) {
            list = new ArrayList<String>();
            children.put(parent, list);
        }
        list.add(child);
    }

    /**
     * Turns the load-time placeholder stored under rname (oParent is that item) into a table,
     * building missing ancestors first, and returns null when rname has no item or its parent
     * cannot be resolved.
     */
    private FSTable createChildTable(String rname, FSTableItem oParent) {
        FSTable retval = null;
        // An item that already holds a table, because it is top-level or was resolved earlier as
        // another entry's ancestor, returns at once, so no table is built or linked twice.
        if(oParent != null && oParent.fsTable != null) {
            retval = oParent.fsTable;
        } else if(oParent != null && oParent.name != null) {
            String name = oParent.name;
            FSTableItem itm = tables.get(name);
            // Recurses on the parent's own item; for "a$b$c" it resolves "a$b" first, which in
            // turn returns the top-level table "a".
            FSTable parent = createChildTable(name, itm);
            // A parent absent from the map yields null here, and the failure spreads down the
            // chain: every descendant of a missing table is dropped as well.
            if(parent == null) {
                DebugOutput.error("FSTableManager: Missing parent name=" + rname);
                tables.remove(rname);
            } else {
                // Strips the parent's real name and the '$'; rname "a$b$c" with parent "a$b"
                // leaves "c".
                name = rname.substring(name.length() + 1);
                retval = new FSTable(name, parent);
                // Storing the table in the item turns the placeholder into a resolved entry, which
                // later calls return directly.
                oParent.fsTable = retval;
                addChild(parent.getRealName(), rname);
            }
        }

        return retval;
    }

    /**
     * Reads the tables file written by save(). The format is a version short, then records that
     * each start with a true boolean, and a false boolean ends the list. Each record holds a name,
     * a has-parent flag and, if the flag is set, the parent's real name. A missing file leaves the
     * map empty. I/O errors are logged and not rethrown.
     */
    private void load() {
        try {
            File file = IOFactory.getTablesFile();
            if(file.exists()) {
                RandomAccessFile in = new RandomAccessFile(file, "r");
                @SuppressWarnings("unused")
                short version = in.readShort();
                // Each record starts with a true boolean; the false written by save ends the loop.
                while(in.readBoolean()) {
                    String name = in.readUTF();
                    boolean hasParrent = in.readBoolean();
                    String parentname = null;
                    if(hasParrent) {
                        parentname = in.readUTF();
                    }

                    // Top-level records become tables at once; child records are keyed by the
                    // parent's real name, '$' and the name, so parent "orders" and name "lines"
                    // give "orders$lines".
                    if(hasParrent) {
                        String rname = parentname + '$' + name;
                        Object o = tables.get(parentname);
                        if(o instanceof FSTable) {
                            tables.put(rname, new FSTableItem(new FSTable(name, (FSTable) o)));
                            addChild(parentname, rname);
                        } else {
                            // Placeholder that keeps only the parent's real name; the second pass
                            // turns it into a table.
                            tables.put(rname, new FSTableItem(parentname));
                        }
                    } else {
                        tables.put(name, new FSTableItem(new FSTable(name)));
                    }
                }

                // Runs only after every record is read, because save writes records in HashMap
                // order and a child may come before its parent. It loops over a copy since
                // createChildTable can remove entries, which would break an iterator over the live
                // map.
                for(Map.Entry<String, FSTableItem> entry : new ArrayList<>(tables.entrySet())) {
                    String name = entry.getKey();
                    FSTableItem itm = entry.getValue();
                    createChildTable(name, itm);
                }

                in.close();
            }
        } catch(IOException e) {
            Logger.getLogger(FSTableManager.class.getName()).log(Level.SEVERE, null, e);
        }
    }

    /**
     * Truncates the file and writes the whole table map again, in the format load() reads. Called
     * under the instance lock by the create and remove methods. Failures are logged and rethrown
     * unchecked.
     */
    private void save() {
        try {
            File file = IOFactory.getTablesFile();
            // Mode "rw" creates the file if needed, and setLength(0) drops the old contents so a
            // smaller map leaves no stale records behind.
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            // load reads this value but does not act on it.
            short version = 0;
            out.writeShort(version);
            // Only the short name and the parent's real name are written; load rebuilds the key
            // from them, so it must agree with the parent.getRealName() + '$' + name key used by
            // createTableImpl.
            for(Map.Entry<String, FSTableItem> entry : tables.entrySet()) {
                FSTable table = entry.getValue().fsTable;
                FSTable parent = table.getParent();
                out.writeBoolean(true);
                out.writeUTF(table.getName());
                out.writeBoolean((parent != null));
                if(parent != null) {
                    out.writeUTF(parent.getRealName());
                }
            }
            // Terminator that ends load's read loop.
            out.writeBoolean(false);

            out.close();
        } catch(IOException e) {
            Logger.getLogger(FSTableManager.class.getName()).log(Level.SEVERE, null, e);
            // Unchecked, so createTableImpl(name, parent) can report it without declaring
            // IOException.
            throw new RuntimeException(e);
        }
    }

    /**
     * Resets the IO layer, drops every cached table and rereads the file; table objects obtained
     * before this are no longer the registered instances, so createTableImpl rejects them as
     * parents and removeTableImpl ignores them.
     */
    private void initImpl() {
        IOFactory.reinit();
        tables.clear();
        children.clear();
        if(tables.isEmpty()) {
            load();
        }
    }

    private Iterator<FSTable> getChildrenImpl(final FSTable parent) {
        // Children are found by the parent's real name, not by identity, so any table with that
        // real name sees the same list.
        List<String> list = children.get(parent.getRealName());
        if(list == null) {
            // A parent with no recorded child gets an empty iterator rather than null.
            List<FSTable> v = Collections.emptyList();
            return v.iterator();
        } else {
            // Wraps the live list, so creating or removing a child of this parent while iterating
            // makes the next call throw ConcurrentModificationException.
            final Iterator<String> iter = list.iterator();
            return new Iterator<FSTable>() {

                public boolean hasNext() {
                    return iter.hasNext();
                }

                public FSTable next() {
                    String child = iter.next();
                    // Maps each child key back to its table through the shared map.
                    return tables.get(child).fsTable;
                }

                // Removal here would unlink a child without touching the map or the tables file.
                public void remove() {
                    throw new UnsupportedOperationException("This iterator is read only.");
                }
            };
        }
    }

    /**
     * Returns the existing child when parent already has one of that name, without saving;
     * otherwise builds it, records it in both maps and rewrites the file. Creating "lines" under
     * "orders" twice returns the same object both times.
     */
    private synchronized FSTable createTableImpl(String name, FSTable parent) {
        if(parent == null) {
            throw new NullPointerException("FSTableManager.createTable: Parent must not be null.");
        } else {
            // the parent must be a table registered in this manager
            FSTableItem item = tables.get(parent.getRealName());
            // The identity check rejects an object that shares a registered real name but is not
            // the instance held here, such as one obtained before the last init.
            if(item == null || item.fsTable != parent) {
                throw new IllegalArgumentException("The parent does not exist in FSTableManager. " + parent.getRealName());
            }
        }
        String rname = parent.getRealName() + '$' + name;
        FSTableItem item = tables.get(rname);
        FSTable retval = (item != null ? item.fsTable : null);
        if(retval == null) {
            retval = new FSTable(name, parent);
            tables.put(rname, new FSTableItem(retval));
            addChild(parent.getRealName(), rname);
            save();
        }
        return retval;
    }

    /**
     * Top-level counterpart, looked up by the plain name; an existing table is returned as is, so
     * def only matters for a new table, yet a null def is rejected even when the table exists.
     */
    private synchronized FSTable createTableImpl(String name, TableDef def)
            throws IOException {
        if(def == null) {
            throw new NullPointerException("FSTableManager.createTable: TableDef must not be null.");
        }
        FSTableItem item = tables.get(name);
        FSTable retval = (item != null ? item.fsTable : null);
        if(retval == null) {
            retval = new FSTable(name, def);
            tables.put(name, new FSTableItem(retval));
            save();
        }

        return retval;
    }

    /**
     * Returns null both for an unknown name and for an item that holds no table.
     */
    public synchronized FSTable getTableAsRealnameImpl(String rname) {
        FSTableItem item = tables.get(rname);
        return (item != null ? item.fsTable : null);
    }

    /**
     * Removes only the exact registered instance, returning false and changing nothing for an
     * unknown name or a different object with the same real name. On success it unlinks the table
     * from its parent's list, lets the table remove itself, then rewrites the file.
     */
    private synchronized boolean removeTableImpl(FSTable fsTable)
            throws IOException {
        boolean rval = false;
        String name = fsTable.getRealName();
        FSTableItem item = tables.get(name);
        if(item != null && item.fsTable == fsTable) {
            // Leaves the map before save runs, so the rewritten file no longer lists this table.
            tables.remove(name);
            if(fsTable.getParent() != null) {
                children.get(fsTable.getParent().getRealName()).remove(name);
            }
            fsTable.remove();
            save();
            rval = true;
        }
        return rval;
    }

    /**
     * The maps start empty, so tables stored in the file are found only after this call.
     */
    public static void init() {
        instance.initImpl();
    }

    /**
     * Neither synchronized nor copied; see getChildrenImpl for the iteration rule.
     */
    public static Iterator<FSTable> getChildren(FSTable parent) {
        return instance.getChildrenImpl(parent);
    }

    public static FSTable createTable(String name, FSTable parent) {
        return instance.createTableImpl(name, parent);
    }

    public static FSTable createTable(String name, TableDef def)
            throws IOException {
        return instance.createTableImpl(name, def);
    }

    public static FSTable getTableAsRealname(String rname) {
        return instance.getTableAsRealnameImpl(rname);
    }

    public static FSTable getTable(String name) {
        return getTable(name, (FSTable) null);
    }

    /**
     * Builds the key the same way createTableImpl does: getTable("lines", orders) looks up orders'
     * real name plus "$lines", and with no parent the name is used unchanged.
     */
    public static FSTable getTable(String name, FSTable parent) {
        if(parent != null) {
            return getTableAsRealname(parent.getRealName() + '$' + name);
        } else {
            return getTableAsRealname(name);
        }
    }

    /**
     * The table is never put in the maps or the file, so getTable cannot find it and removeTable
     * ignores it.
     */
    public static FSTable createNilTable(TableDef def)
            throws IOException {
        return new NilFSTable(def);
    }

    /**
     * Built with no stream; only its convertTo methods are called through it, and those never
     * touch the stream.
     */
    private static final MD5RowsDataAccessor CONVERTER = new MD5RowsDataAccessor(null);

    /**
     * The value as a column of the type stores it (an Integer for 4, ...), converted as the row
     * writer converts it, so that it compares with the stored values; a value the type cannot
     * take throws the writer's IOException. Null stays null.
     */
    static Object convert(int type, Object val) throws IOException {
        if (val == null) {
            return null;
        }
        // TIME, DATE and TIMESTAMP all yield a Date, with no further narrowing here;
        // convert(Types.INT, "42") gives Integer 42, while convert(Types.INT, "4x") throws.
        switch (type) {
            case Types.BYTE: return CONVERTER.convertToByte(val);
            case Types.BOOLEAN: return CONVERTER.convertToBoolen(val);
            case Types.SHORT: return CONVERTER.convertToShort(val);
            case Types.INT: return CONVERTER.convertToInt(val);
            case Types.FLOAT: return CONVERTER.convertToFloat(val);
            case Types.TIME: case Types.DATE: case Types.TIMESTAMP: return CONVERTER.convertToDate(val);
            case Types.LONG: return CONVERTER.convertToLong(val);
            case Types.DOUBLE: return CONVERTER.convertToDouble(val);
            case Types.STRING: return CONVERTER.convertToString(val);
            case Types.BYTES: return CONVERTER.convertToBytes(val);
            case Types.BIG_INT: return CONVERTER.convertToBigInt(val);
            case Types.BIG_DECIMAL: return CONVERTER.convertToBigDecimal(val);
            // A type not listed fails the same way writeColumn does.
            default: throw new IOException("Unsupported types " + type);
        }
    }

    public static void removeTable(FSTable fsTable)
            throws IOException {
        instance.removeTableImpl(fsTable);
    }

    /**
     * Table that keeps nothing: its index and info accessors are shared no-op singletons, and its
     * data accessor writes rows into a compressing MD5 chain whose bytes are then dropped; the
     * only result is the hash returned by compact.
     */
    private static class NilFSTable extends FSTable {

        /**
         * Owns the stream chain, which compact closes.
         */
        private final MD5RowsDataAccessor rdAccessor;
        /**
         * Hashes the gzip-compressed row bytes, since the DigestOutputStream sits below the
         * GZIPOutputStream.
         */
        private final MessageDigest md5;

        NilFSTable(TableDef def)
                throws IOException {
            super(def);
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch(NoSuchAlgorithmException ex) {
                Logger.getLogger(FSTableManager.class.getName()).log(Level.SEVERE, null, ex);
                throw new IOException(ex);
            }
            // DataOutputStream encodes the values, GZIPOutputStream compresses them,
            // DigestOutputStream feeds the compressed bytes into md5 and NilOutputStream discards
            // them.
            rdAccessor = new MD5RowsDataAccessor(new DataOutputStream(new GZIPOutputStream(new DigestOutputStream(new NilOutputStream(), md5))));
        }

        /**
         * mem, and scolumn in the next getter, are ignored; this and the next two getters return
         * the same stateless singleton on every call.
         */
        @Override
        protected TableInfoAccessor getTableInfoAccessor(boolean mem)
                throws IOException {
            return NilTableInfoAccessor.instance;
        }

        @Override
        protected SIndexAccessor getSIndexAccessor(boolean mem, int scolumn)
                throws IOException {
            return NilSIndexAccessort.instance;
        }

        @Override
        protected RowsIndexAccessor getRowsIndexAccessor(boolean mem)
                throws IOException {
            return NilRowsIndexAccessor.instance;
        }

        /**
         * The same per-table accessor on each call, so every inserted row reaches this table's
         * digest.
         */
        @Override
        protected RowsDataAccessor getRowsDataAccessor(boolean mem)
                throws IOException {
            return rdAccessor;
        }

        /**
         * Row bytes are only hashed, so there is nothing to read back into a page.
         */
        @Override
        public void loadPage(Page page)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        /**
         * The data accessor's only supported write is insert with an Object[] of values; Row
         * objects are refused.
         */
        @Override
        public void insertRow(Row row)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        /**
         * Nothing is held on disk, so there is nothing to force.
         */
        @Override
        public void forse()
                throws IOException {
            // nothing
        }

        /**
         * Ends the table and returns its fingerprint; toFile is not written. Closing the gzip
         * stream first adds its trailer to the data digest, which must happen before md5 is read,
         * and afterwards no row can be inserted.
         */
        @Override
        public byte[] compact(File toFile)
                throws IOException {
            rdAccessor.out.flush();
            rdAccessor.out.close();
            MessageDigest infomd5;
            try {
                infomd5 = MessageDigest.getInstance("MD5");
            } catch(NoSuchAlgorithmException ex) {
                Logger.getLogger(FSTableManager.class.getName()).log(Level.SEVERE, null, ex);
                throw new IOException(ex.getMessage(), ex);
            }
            DataOutputStream out = new DataOutputStream(new DigestOutputStream(new NilOutputStream(), infomd5));
            // The table info is serialized into a second, separate MD5 so its bytes stay apart
            // from the compressed row stream.
            info.compact(out);
            out.flush();
            byte[] h1 = infomd5.digest();

            // Feeding the 16-byte info hash into the data digest makes the returned 16-byte hash
            // depend on both rows and info; digest() also resets md5, so a second call would not
            // give this value again.
            md5.update(h1);
            return md5.digest();
        }
    }

    /**
     * Table info is neither saved nor loaded; isOpen reports true, so nothing needs opening.
     */
    private static class NilTableInfoAccessor implements TableInfoAccessor {

        static final NilTableInfoAccessor instance = new NilTableInfoAccessor();

        public void saveInfo(FSTable.TableInfo info)
                throws IOException {
            // nothing
        }

        public void loadInfo(FSTable.TableInfo info)
                throws IOException {
            // nothing
        }

        public boolean isOpen()
                throws IOException {
            return true;
        }

        public void open()
                throws IOException {
            // nothing
        }

        public void close()
                throws IOException {
            // nothing
        }

        public void remove()
                throws IOException {
            // nothing
        }
    }

    /**
     * Secondary index that keeps no positions: only the Object[] insertRow and the lifecycle calls
     * work, and every lookup throws.
     */
    private static class NilSIndexAccessort implements SIndexAccessor {

        static final NilSIndexAccessort instance = new NilSIndexAccessort();

        public int convertToRow(int srow) throws IOException {
            throw new UnsupportedOperationException();
        }

        public int[] convertToRows(int[] srows)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public int[] convertToRows(int start, int len)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public int insertRow(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Row row, int rowIndex, int rows)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        /**
         * Returns rowIndex unchanged, as if the row were placed where asked, without recording
         * anything.
         */
        public int insertRow(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Object[] values, int rowIndex, int rows)
                throws IOException {
            // do nothing
            return rowIndex;
        }

        public int findPosition(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Row row, int start, int end)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public int findPositionGT(FSTable table, RowsDataAccessor rd, RowsIndexAccessor ri, Object val, int start, int end)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public void flush(int[][] sindex, int rows)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public void append(int rindex, int rows)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public void init(int rows)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public void add(int rindex)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public void flush()
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public boolean isOpen()
                throws IOException {
            return true;
        }

        public void open()
                throws IOException {
            // nothing
        }

        public void close()
                throws IOException {
            // nothing
        }

        public void remove()
                throws IOException {
            // nothing
        }
    }

    /**
     * Row index with no positions: insertRow hands back its argument, reset does nothing and
     * lookups throw.
     */
    private static class NilRowsIndexAccessor implements RowsIndexAccessor {

        static final NilRowsIndexAccessor instance = new NilRowsIndexAccessor();

        public int getPosition(int row)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public int[] getPosition(int[] rows)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public int[] getPosition(int start, int len)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        /**
         * Echoes pos, so the caller gets back the position it passed.
         */
        public int insertRow(int pos)
                throws IOException {
            return pos;
        }

        public int[] insertRows(int[] pos)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public boolean isOpen()
                throws IOException {
            return true;
        }

        public void open()
                throws IOException {
            // nothing
        }

        public void close()
                throws IOException {
            // nothing
        }

        public void remove()
                throws IOException {
            // nothing
        }

        public void reset()
                throws IOException {
            // nothing
        }
    }

    /**
     * Row writer that encodes each row as a null bitmap followed by typed values into out, keeping
     * only a row count; every read is refused.
     */
    private static class MD5RowsDataAccessor implements RowsDataAccessor {

        private final DataOutputStream out;
        /**
         * Rows written so far; insert returns it after incrementing, so the first row yields 1.
         */
        private int rows;

        MD5RowsDataAccessor(DataOutputStream out) {
            this.out = out;
        }

        public void getRow(FSTable fsTable, int pos, Row row)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public int getBufferSize() {
            return 1024;
        }

        public HashMapInt<Integer> getTmpMap() {
            throw new UnsupportedOperationException();
        }

        public Object getValue(FSTable fsTable, int pos, int column)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public void loadPage(FSTable fsTable, Row[] rows, int[] pos)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public void loadPage(FSTable fsTable, Row[] rows, int[] pos, int off, int len)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public int insertRow(FSTable fsTable, Row row)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public int[] insertRow(FSTable fsTable, Object[][] value)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        /**
         * Both loops walk indices 0..colCount-1 through convertToColumnIndex, so bit i of the
         * bitmap and the i-th written value refer to the same column, lowest bit first.
         */
        public int insert(FSTable fsTable, Object[] value)
                throws IOException {
            TableDef def = fsTable.getTableDef();
            int colCount = def.getColumnCount();
            int nulls = 0;
            int mask = 0x01;
            for (int i = 0; i < colCount; ++i) {
                int column = fsTable.convertToColumnIndex(i);
                // value must have an entry at every mapped column index, or this throws
                // ArrayIndexOutOfBoundsException.
                if (value[column] == null) {
                    nulls |= mask;
                }
                mask <<= 1;
            }
            // write
            if (colCount <= 8) {
                // write(int) keeps only the low 8 bits of nulls.
                out.write(nulls);
            } else if (colCount <= 16) {
                out.writeShort((short) (nulls & 0xffff));
            } else {
                out.writeInt(nulls);
            }
            mask = 0x01;
            for (int index = 0; index < def.getColumnCount(); ++index) {
                int column = fsTable.convertToColumnIndex(index);
                if ((nulls & mask) == 0) {
                    int type = def.getColumnType(column);
                    // The type comes from the mapped column; values whose bit is set were skipped
                    // above.
                    writeColumn(type, value[column]);
                }
                mask <<= 1;
            }
            rows++;
            return rows;
        }

        /**
         * Each case converts before writing, so a value of the wrong kind fails with IOException
         * before any of its bytes are written; a boolean becomes one byte, 1 or 0.
         */
        private void writeColumn(int type, Object val)
                throws IOException {
            switch (type) {
                case Types.BYTE:
                    out.write(convertToByte(val));
                    break;
                case Types.BOOLEAN:
                    out.write(convertToBoolen(val) ? 0x01 : 0x00);
                    break;
                case Types.SHORT:
                    out.writeShort(convertToShort(val));
                    break;
                case Types.INT:
                    out.writeInt(convertToInt(val));
                    break;
                case Types.FLOAT:
                    out.writeFloat(convertToFloat(val));
                    break;
                case Types.TIME:
                    writeTime(convertToDate(val));
                    break;
                case Types.DATE:
                    writeDate(convertToDate(val));
                    break;
                case Types.LONG:
                    out.writeLong(convertToLong(val));
                    break;
                case Types.DOUBLE:
                    out.writeDouble(convertToDouble(val));
                    break;
                case Types.TIMESTAMP:
                    writeTimestamp(convertToDate(val));
                    break;
                case Types.STRING:
                    writeString(convertToString(val));
                    break;
                case Types.BYTES:
                    writeBytes(convertToBytes(val));
                    break;
                case Types.BIG_INT:
                    writeBigInt(convertToBigInt(val));
                    break;
                case Types.BIG_DECIMAL:
                    writeBigDecimal(convertToBigDecimal(val));
                    break;
                default:
                    throw new IOException("Unsupported types " + type);
            }
        }

        /**
         * Numbers narrow with wrap-around, so Integer 300 becomes 44, but text must parse as a
         * byte, so "300" throws.
         */
        private byte convertToByte(Object val)
                throws IOException {
            if (val instanceof Number) {
                return ((Number) val).byteValue();
            } else if (val instanceof String || val instanceof StringBuffer || val instanceof StringBuilder) {
                try {
                    return Byte.parseByte(val.toString());
                } catch (NumberFormatException e) {
                    throw new IOException("NumberFormat: Expect byte number " + val, e);
                }
            } else {
                throw new IOException("Expect byte number " + val);
            }
        }

        /**
         * A Number is true when its intValue is nonzero, so 0.5 gives false; text is true only for
         * "true" in any case, and any other text gives false rather than failing.
         */
        private boolean convertToBoolen(Object val)
                throws IOException {
            if (val instanceof Boolean) {
                return (Boolean) val;
            } else if (val instanceof Number) {
                return (((Number) val).intValue() != 0);
            } else if (val instanceof String || val instanceof StringBuffer || val instanceof StringBuilder) {
                return Boolean.parseBoolean(val.toString());
            } else {
                throw new IOException("Expect boolean " + val);
            }
        }

        /**
         * Same rules as convertToByte: Integer 70000 wraps to 4464, and out-of-range text throws.
         */
        private short convertToShort(Object val)
                throws IOException {
            if (val instanceof Number) {
                return ((Number) val).shortValue();
            } else if (val instanceof String || val instanceof StringBuffer || val instanceof StringBuilder) {
                try {
                    return Short.parseShort(val.toString());
                } catch (NumberFormatException e) {
                    throw new IOException("NumberFormat: Expect short number " + val, e);
                }
            } else {
                throw new IOException("Expect short number " + val);
            }
        }

        /**
         * Fractions truncate toward zero, so Double 2.9 gives 2; text must be a whole number in
         * int range.
         */
        private int convertToInt(Object val)
                throws IOException {
            if (val instanceof Number) {
                return ((Number) val).intValue();
            } else if (val instanceof String || val instanceof StringBuffer || val instanceof StringBuilder) {
                try {
                    return Integer.parseInt(val.toString());
                } catch (NumberFormatException e) {
                    throw new IOException("NumberFormat: Expect integer number " + val, e);
                }
            } else {
                throw new IOException("Expect integer number " + val);
            }
        }

        /**
         * A double rounds to the nearest float; text follows Float.parseFloat.
         */
        private float convertToFloat(Object val)
                throws IOException {
            if (val instanceof Number) {
                return ((Number) val).floatValue();
            } else if (val instanceof String || val instanceof StringBuffer || val instanceof StringBuilder) {
                try {
                    return Float.parseFloat(val.toString());
                } catch (NumberFormatException e) {
                    throw new IOException("NumberFormat: Expect float number " + val, e);
                }
            } else {
                throw new IOException("Expect float number " + val);
            }
        }

        /**
         * Only Date and Calendar are accepted; text such as a formatted date is rejected, not
         * parsed.
         */
        private Date convertToDate(Object val)
                throws IOException {
            if (val instanceof Date) {
                return (Date) val;
            } else if (val instanceof Calendar) {
                Calendar cal = (Calendar) val;
                return cal.getTime();
            } else {
                throw new IOException("Expect date " + val);
            }
        }

        /**
         * Double 2.9 gives 2; text must be a whole number in long range.
         */
        private long convertToLong(Object val)
                throws IOException {
            if (val instanceof Number) {
                return ((Number) val).longValue();
            } else if (val instanceof String || val instanceof StringBuffer || val instanceof StringBuilder) {
                try {
                    return Long.parseLong(val.toString());
                } catch (NumberFormatException e) {
                    throw new IOException("NumberFormat: Expect long number " + val, e);
                }
            } else {
                throw new IOException("Expect long number " + val);
            }
        }

        /**
         * Text follows Double.parseDouble, so "1e3" gives 1000.0.
         */
        private double convertToDouble(Object val)
                throws IOException {
            if (val instanceof Number) {
                return ((Number) val).doubleValue();
            } else if (val instanceof String || val instanceof StringBuffer || val instanceof StringBuilder) {
                try {
                    return Double.parseDouble(val.toString());
                } catch (NumberFormatException e) {
                    throw new IOException("NumberFormat: Expect double number " + val, e);
                }
            } else {
                throw new IOException("Expect double number " + val);
            }
        }

        /**
         * Text, numbers, booleans and characters pass through toString, so Integer 7 becomes "7";
         * a Date or byte[] throws.
         */
        private String convertToString(Object val)
                throws IOException {
            if (val instanceof String) {
                return (String) val;
            } else if (val instanceof StringBuffer || val instanceof Number || val instanceof Boolean || val instanceof Character || val instanceof StringBuilder) {
                return val.toString();
            } else {
                throw new IOException("Expect string " + val);
            }
        }

        /**
         * The array is returned as is, not copied.
         */
        private byte[] convertToBytes(Object val)
                throws IOException {
            if (val instanceof byte[]) {
                return (byte[]) val;
            } else {
                throw new IOException("Expect byte array " + val);
            }
        }

        /**
         * A BigDecimal or other Number loses its fraction, so 2.9 gives 2; a byte[] is read as a
         * big-endian two's-complement value, and an empty array throws.
         */
        private BigInteger convertToBigInt(Object val)
                throws IOException {
            if (val instanceof BigInteger) {
                return (BigInteger) val;
            } else if (val instanceof BigDecimal) {
                return ((BigDecimal) val).toBigInteger();
            } else if (val instanceof Number) {
                return BigInteger.valueOf(((Number) val).longValue());
            } else if (val instanceof String || val instanceof StringBuffer || val instanceof StringBuilder) {
                try {
                    return new BigInteger(val.toString());
                } catch (NumberFormatException e) {
                    throw new IOException("NumberFormat: Expect BigInteger number " + val, e);
                }
            } else if (val instanceof byte[]) {
                try {
                    return new BigInteger((byte[]) val);
                } catch (NumberFormatException e) {
                    throw new IOException("NumberFormat: Expect BigInteger number " + val, e);
                }
            } else {
                throw new IOException("Expect BigInteger " + val);
            }
        }

        /**
         * Milliseconds into the UTC day: 90,000,000 ms, one day and one hour, gives 3,600,000.
         * Java's % keeps the sign, so a time before the epoch gives a negative value.
         */
        private void writeTime(Date date)
                throws IOException {
            long time = date.getTime();
            int val = (int) (time % (24L * 60 * 60 * 1000));
            out.writeInt(val);
        }

        /**
         * Whole days since the epoch, truncated toward zero: 90,000,000 ms gives 1, and -1 ms
         * gives 0.
         */
        private void writeDate(Date date)
                throws IOException {
            long time = date.getTime();
            int val = (int) (time / (24L * 60 * 60 * 1000));
            out.writeInt(val);
        }

        /**
         * Full epoch milliseconds, with no rounding.
         */
        private void writeTimestamp(Date date)
                throws IOException {
            out.writeLong(date.getTime());
        }

        /**
         * Variable-length prefix in which the leading 1 bits of the first byte count the extra
         * bytes, 0 to 3: a length under 128 takes one byte, 300 becomes 0x81 0x2C and 0x200000
         * becomes 0xE0 0x20 0x00 0x00.
         */
        private void writeLen(int len)
                throws IOException {
            if (len < 0x80) {
                out.write(len);
            } else if (len < 0x4000) {
                out.write(0x80 | (len >> 8));
                out.write(len & 0xff);
            } else if (len < 0x200000) {
                out.write(0xc0 | (len >> 16));
                out.write((len >> 8) & 0xff);
                out.write(len & 0xff);
            } else {
                out.write(0xe0 | (len >> 24));
                out.write((len >> 16) & 0xff);
                out.write((len >> 8) & 0xff);
                out.write(len & 0xff);
            }
        }

        /**
         * Length prefix, then the raw bytes; an empty array writes the single byte 0.
         */
        private void writeBytes(byte[] buf)
                throws IOException {
            writeLen(buf.length);
            out.write(buf);
        }

        /**
         * The prefix counts UTF-8 bytes, not characters, so "é" gets prefix 2.
         */
        private void writeString(String str)
                throws IOException {
            byte[] buf = str.getBytes("UTF-8");
            writeBytes(buf);
        }

        /**
         * toByteArray gives the shortest two's-complement form, so 255 becomes 0x00 0xFF with
         * prefix 2.
         */
        private void writeBigInt(BigInteger val)
                throws IOException {
            writeBytes(val.toByteArray());
        }

        /**
         * Scale as a plain int, then the unscaled value; 12.34 is written as scale 2 and then 1234
         * as bytes 0x04 0xD2.
         */
        private void writeBigDecimal(BigDecimal val)
                throws IOException {
            out.writeInt(val.scale());
            writeBigInt(val.unscaledValue());
        }

        /**
         * A Number other than BigInteger goes through doubleValue and new BigDecimal(double),
         * which keeps the exact binary value, so Float 0.1f gives 0.100000001490116119384765625
         * and a Long above 2^53 may lose digits. Text must be a decimal literal, and a byte[]
         * becomes a two's-complement integer with scale 0.
         */
        private BigDecimal convertToBigDecimal(Object val)
                throws IOException {
            if (val instanceof BigDecimal) {
                return (BigDecimal) val;
            } else if (val instanceof BigInteger) {
                return new BigDecimal((BigInteger) val);
            } else if (val instanceof Number) {
                return new BigDecimal(((Number) val).doubleValue());
            } else if (val instanceof String || val instanceof StringBuffer || val instanceof StringBuilder) {
                try {
                    return new BigDecimal(val.toString());
                } catch (NumberFormatException e) {
                    throw new IOException("NumberFormat: Expect BigDecimal number " + val, e);
                }
            } else if (val instanceof byte[]) {
                try {
                    return new BigDecimal(new BigInteger((byte[]) val));
                } catch (NumberFormatException e) {
                    throw new IOException("NumberFormat: Expect BigDecimal number " + val, e);
                }
            } else {
                throw new IOException("Expect BigDecimal " + val);
            }
        }

        /**
         * Rows exist only in the digest stream, so there is nothing to copy here.
         */
        public void compact(FSTable fsTable, RowsIndexAccessor ri, DataOutputStream out)
                throws IOException {
            // do nothing
        }

        public void decompact(FSTable fsTable, RowsIndexAccessor ri, DataInputStream in)
                throws IOException {
            throw new UnsupportedOperationException();
        }

        public boolean isOpen()
                throws IOException {
            return true;
        }

        public void open()
                throws IOException {
            // nothing
        }

        public void close()
                throws IOException {
            // nothing
        }

        public void remove()
                throws IOException {
            // nothing
        }
    }

    /**
     * Sink that drops every byte, so only the digest above it sees the data.
     */
    private static class NilOutputStream extends OutputStream {

        @Override
        public void write(int b)
                throws IOException {
            // nothing
        }

        /**
         * Overrides the array form so a block is dropped at once instead of OutputStream's default
         * loop of write(int) per byte, keeping the same argument checks; the (off + len) < 0 test
         * catches int overflow, such as off 1 with len Integer.MAX_VALUE.
         */
        @Override
        public void write(byte[] b, int off, int len)
                throws IOException {
            if (b == null) {
                throw new NullPointerException();
            } else if ((off < 0) || (off > b.length) || (len < 0)
                    || ((off + len) > b.length) || ((off + len) < 0)) {
                throw new IndexOutOfBoundsException();
            }
            // do nothing
        }
    }

    /**
     * Map entry: a resolved entry holds the table with a null name, and a load-time placeholder
     * holds the parent's real name with a null table until createChildTable builds it.
     */
    private static class FSTableItem {

        /**
         * Not final, because createChildTable fills it in after load.
         */
        private FSTable fsTable;
        private final String name;

        FSTableItem(FSTable fsTable) {
            this.fsTable = fsTable;
            this.name = null;
        }

        FSTableItem(String parentname) {
            this.name = parentname;
        }
    }
}
