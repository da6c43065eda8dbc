/*
 * Resolves a base directory from a system property and hands out file-backed accessors for each
 * table's info, row data, row ids, row index and per-column sorted indexes, all rooted in that
 * directory. Accessors are cached in two levels: the outer map is keyed by the FS table id, and
 * the inner map is keyed by the accessible table's id, which leads to a TableItem. The outer map
 * is locked only while an entry is looked up or created, and then the TableItems and the TableItem
 * are each locked in turn for lazy creation. reset drops a table's cached item and removes its
 * backing storage, using cached accessors where present and freshly built ones otherwise. Table
 * definitions and the tables file are plain files opened as streams in the base directory.
 */
package so.kernel.core.aref.db.fs.io.nio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.aref.TableDef;
import so.kernel.core.aref.db.fs.ArefFSTable;
import so.kernel.core.aref.db.fs.ArefIOFactorySpi;
import so.kernel.core.aref.db.fs.FSTableAccessable;
import so.kernel.core.aref.db.fs.io.ArefRowsDataAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIdAccessor;
import so.kernel.core.aref.db.fs.io.ArefRowsIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefSIndexAccessor;
import so.kernel.core.aref.db.fs.io.ArefTableInfoAccessor;
import so.kernel.core.db.fs.io.IOAccessor;
import so.util.HashMapInt;
import so.util.StringUtil;
import so.util.jndi.prop.SysPropUtil;

public class ARefNIOFactorySpi extends ArefIOFactorySpi {

    /**
     * Must hold a non-empty path, otherwise reinitImpl throws IllegalStateException.
     */
    final static private String SP_BASE_DIR = "so.kernel.core.aref.db.fs.spi.basedir";

    private static final String TABLES = "tables";

    private File baseDir;

    /**
     * Guarded by synchronizing on the map itself; values hold the per-table accessor caches.
     */
    private final Map<String, TableItems> tables = new HashMap<String, TableItems>();

    public ARefNIOFactorySpi() {
        // Construction fails with IllegalStateException when the property is missing or the
        // directory cannot be made.
        reinitImpl();
    }

    @Override
    protected final void reinitImpl() {
        // Drops every cached accessor, so later requests build new ones against the newly read
        // base directory; the dropped accessors are not removed here.
        tables.clear();
        final String name = SysPropUtil.getProperty(SP_BASE_DIR, "");
        if (StringUtil.isEmptyString(name)) {
            throw new IllegalStateException("Missing property " + SP_BASE_DIR);
        }
        baseDir = new File(name);
        // Example: if the path names an existing regular file, exists() is true and mkdirs is
        // skipped, but isDirectory() is false, so it throws; a missing path that mkdirs cannot
        // create also throws.
        if ((!baseDir.exists() && !baseDir.mkdirs()) || !baseDir.isDirectory()) {
            throw new IllegalStateException("Cannot create directory " + baseDir);
        }
    }

    /**
     * A failed remove is logged at SEVERE and swallowed, so reset carries on with the remaining
     * storage; a null accessor is ignored.
     */
    private void remove(final IOAccessor accessor) {
        if (accessor != null) {
            try {
                accessor.remove();
            } catch (IOException ex) {
                Logger.getLogger(ARefNIOFactorySpi.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    @Override
    protected void reset(final FSTableAccessable table) {
        // Outer key is the FS table id, the same key getTableItem uses; the inner key is
        // table.getId().
        final String name = table.getFSTable().getId();
        final TableItems itms;
        synchronized (tables) {
            itms = tables.get(name);
        }
        // When nothing was ever cached for this FS table, no storage is removed here.
        if (itms != null) {
            synchronized (itms) {
                // Taking the item out first means the next accessor request builds a fresh
                // TableItem.
                final TableItem itm = itms.items.remove(table.getId());
                //Table Info
                if (itm != null && itm.info != null) {
                    remove(itm.info);
                } else {
                    // With no cached accessor, a new one on the same base directory and table is
                    // built just so its remove() reaches the same storage.
                    remove(new ArefTableInfoNIOAccessor(baseDir, table));
                }
                //Table Rows Data
                if (itm != null && itm.data != null) {
                    remove(itm.data);
                } else {
                    final ArefRowsDataNIOAccessor rd = new ArefRowsDataNIOAccessor(baseDir, table);
                    remove(rd);
                }
                //Table Rows Id
                if (itm != null && itm.rid != null) {
                    remove(itm.rid);
                } else {
                    final ArefRowsIdNIOAccessor rid = new ArefRowsIdNIOAccessor(baseDir, table);
                    remove(rid);
                }
                //Table Rows Index
                if (itm != null && itm.rindex != null) {
                    remove(itm.rindex);
                } else {
                    remove(new ArefRowsIndexNIOAccessor(baseDir, table));
                }
                //Table Sorted Index
                final BitSet bs = new BitSet();
                if (itm != null && itm.sindex != null) {
                    for (final ArefSIndexAccessor si : itm.sindex.values()) {
                        bs.set(si.getSortColumn());
                        remove(si);
                    }
                }
                // These data and id accessors serve only as constructor arguments for the
                // sorted-index accessors built below.
                final ArefRowsDataNIOAccessor rd = new ArefRowsDataNIOAccessor(baseDir, table);
                final ArefRowsIdNIOAccessor rid = new ArefRowsIdNIOAccessor(baseDir, table);
                // Walks every column, not only the sortable ones, so stale index storage for any
                // column is removed.
                for (int len = table.getTableDefDB().getColumnCount(), i = 0; i < len; i++) {
                    if (!bs.get(i)) {
                        //Remove sorted index files of columns without a cached accessor
                        remove(new ArefSIndexAccessorNIO(baseDir, table, i, rd, rid));
                    }
                }


            }
        }
    }

    private void checkFName(String fname) throws IOException {
    }

    /**
     * Get-or-create under the outer lock, so concurrent callers for the same FS table share one
     * TableItems.
     */
    private TableItems getTableItem(final ArefFSTable table) {
        final String name = table.getId();
        TableItems itm;
        synchronized (tables) {
            itm = tables.get(name);
            if (itm == null) {
                itm = new TableItems();
                tables.put(name, itm);
            }
        }
        return itm;
    }

    @Override
    protected File engineTablesFile() throws IOException {
        return new File(baseDir, TABLES);
    }

    @Override
    protected InputStream engineTableDefInput(final ArefFSTable table) throws IOException {
        String fname = table.getTableDefName();
        checkFName(fname);
        // Opening a missing file throws FileNotFoundException; the caller owns and must close the
        // stream.
        return new FileInputStream(new File(baseDir, fname));
    }

    @Override
    protected OutputStream engineTableDefOutput(final ArefFSTable table) throws IOException {
        String fname = table.getTableDefName();
        checkFName(fname);
        // FileOutputStream truncates an existing definition file before writing.
        return new FileOutputStream(new File(baseDir, fname));
    }

    @Override
    protected ArefTableInfoAccessor engineTableInfoAccessor(final FSTableAccessable table) throws IOException {
        final ArefFSTable fsTable = table.getFSTable();
        final TableItems itms = getTableItem(fsTable);
        TableItem itm = null;
        // TableItems.get creates a missing TableItem, so itm is never null below; the per-item
        // lock makes concurrent callers share one accessor.
        synchronized (itms) {
            itm = itms.get(table.getId());
        }
        synchronized (itm) {
            if (itm.info == null) {
                itm.info = new ArefTableInfoNIOAccessor(baseDir, table);
            }
        }
        return itm.info;
    }

    /**
     * Returns the cached sorted-index accessor for scolumn, building it with the given rd and rid
     * on first request; later calls get that first accessor whatever rd and rid they pass.
     */
    @Override
    protected ArefSIndexAccessor engineSIndexAccessor(final FSTableAccessable table, final int scolumn, final ArefRowsDataAccessor rd, final ArefRowsIdAccessor rid) throws IOException {
        final ArefFSTable fsTable = table.getFSTable();
        final TableItems itms = getTableItem(fsTable);
        TableItem itm = null;
        synchronized (itms) {
            itm = itms.get(table.getId());
        }
        ArefSIndexAccessor retval;
        synchronized (itm) {
            if (itm.sindex == null) {
                itm.sindex = new HashMapInt<ArefSIndexAccessor>();
            }
            retval = itm.sindex.get(scolumn);
            if (retval == null) {
                retval = new ArefSIndexAccessorNIO(baseDir, table, scolumn, rd, rid);
                itm.sindex.put(scolumn, retval);
            }
        }
        return retval;
    }

    /**
     * Lookup only: returns null when no accessor was built for the column, though it still creates
     * empty TableItems and TableItem entries.
     */
    @Override
    protected ArefSIndexAccessor engineCreatedSIndexAccessor(final FSTableAccessable table, final int scolumn) {
        final ArefFSTable fsTable = table.getFSTable();
        final TableItems itms = getTableItem(fsTable);
        TableItem itm = null;
        synchronized (itms) {
            itm = itms.get(table.getId());
        }
        ArefSIndexAccessor retval = null;
        synchronized (itm) {
            if (itm.sindex != null) {
                retval = itm.sindex.get(scolumn);
            }
        }
        return retval;
    }

    /**
     * Collects accessors for sortable columns in column order; e.g. with columns 0 to 3 where 1
     * and 3 are sortable, the iterator yields column 1 then column 3.
     */
    @Override
    protected Iterator<ArefSIndexAccessor> engineSIndexAccessors(final FSTableAccessable table, final ArefRowsDataAccessor rd, final ArefRowsIdAccessor rid) throws IOException {
        final List<ArefSIndexAccessor> v = new ArrayList<ArefSIndexAccessor>();
        final TableDef tableDefDB = table.getTableDefDB();
        for (int i = 0; i < tableDefDB.getColumnCount(); i++) {
            if (tableDefDB.isSortable(i)) {
                v.add(engineSIndexAccessor(table, i, rd, rid));
            }
        }
        return v.iterator();
    }

    /**
     * Same lazy, per-item locked creation as the info accessor, cached in the rindex slot.
     */
    @Override
    protected ArefRowsIndexAccessor engineRowsIndexAccessor(final FSTableAccessable table) throws IOException {
        final ArefFSTable fsTable = table.getFSTable();
        final TableItems itms = getTableItem(fsTable);
        TableItem itm = null;
        synchronized (itms) {
            itm = itms.get(table.getId());
        }
        synchronized (itm) {
            if (itm.rindex == null) {
                itm.rindex = new ArefRowsIndexNIOAccessor(baseDir, table);
            }
        }
        return itm.rindex;
    }

    /**
     * Lazily creates and caches the row id accessor in the rid slot.
     */
    @Override
    protected ArefRowsIdAccessor engineRowsIdAccessor(final FSTableAccessable table) throws IOException {
        final ArefFSTable fsTable = table.getFSTable();
        final TableItems itms = getTableItem(fsTable);
        TableItem itm = null;
        synchronized (itms) {
            itm = itms.get(table.getId());
        }
        synchronized (itm) {
            if (itm.rid == null) {
                itm.rid = new ArefRowsIdNIOAccessor(baseDir, table);
            }
        }
        return itm.rid;
    }

    /**
     * Lazily creates and caches the row data accessor in the data slot.
     */
    @Override
    protected ArefRowsDataAccessor engineRowsDataAccessor(final FSTableAccessable table) throws IOException {
        final ArefFSTable fsTable = table.getFSTable();
        final TableItems itms = getTableItem(fsTable);
        TableItem itm = null;
        synchronized (itms) {
            itm = itms.get(table.getId());
        }
        synchronized (itm) {
            if (itm.data == null) {
                itm.data = new ArefRowsDataNIOAccessor(baseDir, table);
            }
        }
        return itm.data;
    }

    /**
     * Maps accessible table ids to their TableItem for one FS table; its HashMap is not
     * thread-safe, so callers synchronize on the instance.
     */
    private static class TableItems {

        private final Map<String, TableItem> items = new HashMap<String, TableItem>();

        /**
         * Get-or-create; never returns null.
         */
        private TableItem get(final String id) {
            TableItem item = items.get(id);
            if (item == null) {
                item = new TableItem();
                items.put(id, item);
            }
            return item;
        }
    }

    /**
     * Holds one table's lazily created accessors; every field starts null except sindex, which
     * maps sort column numbers to sorted-index accessors.
     */
    private static class TableItem {

        ArefTableInfoAccessor info;
        HashMapInt<ArefSIndexAccessor> sindex = new HashMapInt<ArefSIndexAccessor>();
        ArefRowsIdAccessor rid;
        ArefRowsIndexAccessor rindex;
        ArefRowsDataAccessor data;
    }
}
