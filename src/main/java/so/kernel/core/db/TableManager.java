/*
 * Keeps one process-wide cache of Table objects and hands them out through static methods that
 * forward to a single private instance. A lookup builds a key, which is the table's own name at
 * top level or the parent's real name plus '$' plus the child name. It checks the cache, and on a
 * miss asks FSTableManager for the FSTable and wraps it as a MemRootTable (no parent) or a
 * MemTable. Entries hold weak references, and every map access happens inside a synchronized *Impl
 * method.
 */
package so.kernel.core.db;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.db.fs.FSTable;
import so.kernel.core.db.fs.FSTableManager;
import so.kernel.core.db.mem.AbstractMemTable;
import so.kernel.core.db.mem.MemRootTable;
import so.kernel.core.db.mem.MemTable;

public class TableManager {

    private static final TableManager instance = new TableManager();

    private TableManager() {
    }

    /**
     * '$' is the separator in child keys such as "parentRealName$tableName", so allowing it in a
     * plain name would let that name look like a child key; a null name throws
     * NullPointerException here.
     */
    private void checkName(String tableName) {
        if (tableName.indexOf('$') != -1) {
            throw new IllegalArgumentException("The table name cannot contant '$'");
        }
    }

    private final ReferenceQueue<Object> rQueue = new ReferenceQueue<Object>();

    private void expungeStaleTables() {
        for (Object r = rQueue.poll(); r != null; r = rQueue.poll()) {
            Entry e = (Entry) r;
            // Removes the mapping only if it still points at this very Entry, because put may
            // already have replaced it with a newer Entry under the same name, and that one must
            // survive.
            if (tables.get(e.name) == e) {
                tables.remove(e.name);
            }
        }
    }

    private final Map<String,Entry> tables = new HashMap<String, Entry>();

    private Table get(String fullTableName) {
        expungeStaleTables();
        Entry e = tables.get(fullTableName);
        if (e != null) {
            // Null here means the Table was garbage collected before its Entry was expunged; the
            // caller treats that as a miss and builds a new wrapper.
            return e.getTable();
        }
        return null;
    }

    private void put(String fullTableName, Table table) {
        Entry e = new Entry(fullTableName, table, rQueue);
        tables.put(fullTableName, e);
    }

    private void remove(String fullTableName) {
        tables.remove(fullTableName);
    }

    private Table createMemTable(FSTable fsTable,Table parent) {
        if(parent==null) {
            return new MemRootTable(fsTable);
        }else {
            // Throws ClassCastException if the parent is not an AbstractMemTable.
            return new MemTable(fsTable,(AbstractMemTable)parent);
        }
    }

    private synchronized Table getTableImpl(String tableName) {
        return getTableImpl(tableName,(Table)null);
    }

    /**
     * A child is looked up and stored under its real name "parentRealName$tableName".
     */
    private synchronized Table getTableImpl(String tableName,Table parent) {
        checkName(tableName);

        final String fullTableName;
        if(parent==null) {
            fullTableName = tableName;
        } else {
            fullTableName = ((AbstractMemTable)parent).getFSTable().getRealName()+'$'+tableName;
        }

        // A key that was never cached and one whose Table was collected both fall through to
        // FSTableManager; a null FSTable is returned as null and nothing is cached.
        Table table = get(fullTableName);
        if (table == null) {
            FSTable fsTable = FSTableManager.getTable(tableName, parent == null ? null : ((AbstractMemTable)parent).getFSTable());
            if (fsTable != null) {
                table = createMemTable(fsTable,parent);
                put(fullTableName, table);
            }
        }
        return table;
    }

    private synchronized Table createTableImpl(String tableName, TableDef def) throws IOException {
        checkName(tableName);

        // An existing table of that name is returned as is, so def is ignored when the table
        // already exists.
        Table table = getTableImpl(tableName);
        if (table == null) {
            FSTable fsTable = FSTableManager.createTable(tableName, def);
            if (fsTable != null) {
                table = createMemTable(fsTable,(AbstractMemTable)null);
                put(tableName, table);
            }
        }
        return table;
    }

    private synchronized Table createTableImpl(String tableName,Table parent) {
        checkName(tableName);

        Table table = getTableImpl(tableName, parent);
        if (table == null) {
            FSTable fsTable = FSTableManager.createTable(tableName,((AbstractMemTable)parent).getFSTable());
            if (fsTable != null) {
                table = createMemTable(fsTable,(AbstractMemTable)parent);
                put(fsTable.getRealName(), table);
            }
        }
        return table;
    }

    private synchronized void removeTableImpl(Table table) {
        FSTable fsTable = ((AbstractMemTable)table).getFSTable();
        String tableName = fsTable.getRealName();
        try {
            // A failed removal in storage is only logged; the cache entry is dropped either way,
            // so the next lookup goes back to FSTableManager.
            FSTableManager.removeTable(fsTable);
        } catch (IOException ex) {
            Logger.getLogger(TableManager.class.getName()).log(Level.SEVERE, null, ex);
        }
        remove(tableName);
    }

    public static Table getTable(String tableName) {
        return instance.getTableImpl(tableName);
    }

    public static Table getTable(String tableName,Table parent) {
        return instance.getTableImpl(tableName,parent);
    }

    public static Table createTable(String tableName, TableDef def) throws IOException {
        return instance.createTableImpl(tableName, def);
    }

    public static Table createTable(String tableName,Table parent) throws IOException {
        return instance.createTableImpl(tableName,parent);
    }

    public static void removeTable(Table table) {
        instance.removeTableImpl(table);
    }

    /**
     * A weak reference that remembers its key, so an entry taken from the reference queue after
     * its Table was collected can still be matched against the map; equality and hash use only the
     * name.
     */
    private static class Entry extends WeakReference<Table> {

        private final String name;

        Entry(String name, Table table, ReferenceQueue<? super Table> rQueue) {
            super(table, rQueue);
            this.name = name;
        }

        String getTableName() {
            return name;
        }

        Table getTable() {
            return get();
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Entry) {
                Entry other = (Entry) obj;
                return name.equals(other.name);
            }
            return false;
        }
    }

}
