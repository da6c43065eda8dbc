/*
 * Drives a file-based table store through its service interfaces. Each test points the store at a
 * fresh temporary directory, creates tables from a three-column definition, writes rows inside
 * transactions and reads them back through sort indexes and loaders. The tests cover updates and
 * deletes by key, reopening after init, paging across committed rows and a transaction's own
 * files, and historized tables whose snapshots hold data for date intervals. They also cover
 * snapshot id allocation, rollback, refusal of writes outside a transaction, and index lookups.
 * def builds the definition, row presents values as a row, read lists ID:NAME in a given order,
 * and filled returns a committed table.
 */
package so.kernel.core.aref.db.fs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.aref.AbstractTableDef;
import so.aref.DateInterval;
import so.aref.TableDef;
import so.aref.TableRow;
import so.aref.db.FSIndex;
import so.aref.db.FSLoader;
import so.aref.db.Snapshot;
import so.aref.db.spi.FSDataTableViewSpi;
import so.aref.db.spi.FSSnapshotsTableViewSpi;
import so.aref.db.spi.FSTableSpi;
import so.aref.mem.MemRow;

/**
 * The aref table store in a directory, driven through its public classes.
 */
class ArefFSTableManagerTest {

    @TempDir
    Path dir;

    @BeforeEach
    void configure() {
        // Set before init so the manager is initialized against this test's temporary directory,
        // giving each test an empty store.
        System.setProperty("so.kernel.core.aref.db.fs.spi", "so.kernel.core.aref.db.fs.io.nio.ARefNIOFactorySpi");
        System.setProperty("so.kernel.core.aref.db.fs.spi.basedir", dir.toString());
        ArefFSTableManager.init();
    }

    /** Columns ID (int), NAME (String), V (double); ID and NAME sorted; keys as given. */
    private static TableDef def(int keys, boolean historized) {
        // ID and NAME are sortable and V is not; keys is the number of leading key columns, so 1
        // means ID and 2 means ID and NAME, as rowsAreDeletedByKeyAndAll relies on.
        return new AbstractTableDef(new String[] {"ID", "NAME", "V"}, new int[] {2, 14, 5},
                new boolean[] {true, true, false}, keys, historized, 12) {};
    }

    private static TableRow row(TableDef def, Object... values) {
        // The row reads straight from the given values, so null in a non-key column is enough for
        // a delete by key.
        return new TableRow() {
            public Object get(int column) {
                return values[column];
            }

            public TableDef getTableDef() {
                return def;
            }
        };
    }

    /** The rows in the order of the given column, each as "ID:NAME". */
    private static List<String> read(FSDataTableViewSpi view, int column) {
        // Column -1 gives storage order, e.g. 5,4,3,1 in the first test, where rows went in from 5
        // down and 2 was deleted.
        FSIndex index = view.sortBy(column);
        FSLoader loader = view.loader(index);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < index.getRowCount(); i++) {
            MemRow r = new MemRow(3);
            // Loads the row whose id the index holds at position i; a false return fails the test.
            assertTrue(loader.loadRow(index.getRowId(i), r));
            rows.add(r.get(0) + ":" + r.get(1));
        }
        return rows;
    }

    private static FSDataTableViewSpi filled(String name, TableDef def, Object[]... rows) {
        // Every caller passes a non-historized definition, which is why the view can be cast to a
        // plain data view.
        FSDataTableViewSpi view = (FSDataTableViewSpi) new ArefFSTableManager().create(name, def).getTableView();
        assertTrue(view.startTransaction());
        for (Object[] r : rows) {
            assertTrue(view.insertRow(row(def, r)));
        }
        assertTrue(view.commitTransaction());
        return view;
    }

    @Test
    void tableIsWrittenReadThroughSortIndexesAndReopened() {
        TableDef def = def(1, false);
        ArefFSTableManager manager = new ArefFSTableManager();
        FSTableSpi table = manager.create("T", def);
        assertSame(table, manager.get("T"));
        FSDataTableViewSpi view = (FSDataTableViewSpi) table.getTableView();

        assertTrue(view.startTransaction());
        for (int id = 5; id >= 1; id--) {
            assertTrue(view.insertRow(row(def, id, "n" + id, id * 1.5)));
        }
        assertTrue(view.commitTransaction());
        assertTrue(view.startTransaction());
        // The position comes from the ID index via indexOf(3); renaming to z3 moves the row to the
        // end of the NAME order.
        assertTrue(view.updateRow(row(def, 3, "z3", 9.0), view.sortBy(0).indexOf(3)));
        // Position -1 makes the delete find the row by its key, ID 2.
        assertTrue(view.deleteRow(row(def, 2, null, null), -1));
        assertTrue(view.commitTransaction());

        assertEquals(4, view.getRowCount());
        assertEquals(List.of("1:n1", "3:z3", "4:n4", "5:n5"), read(view, 0));
        // NAME compares as text, so z3 sorts after n5.
        assertEquals(List.of("1:n1", "4:n4", "5:n5", "3:z3"), read(view, 1));
        assertEquals(List.of("5:n5", "4:n4", "3:z3", "1:n1"), read(view, -1));

        // a second table must not drop the first from the saved list
        filled("U", def, new Object[] {1, "u", 0.0});
        assertTrue(new File(dir.toFile(), "T.dat").isFile());
        // init reloads the manager from the directory; reading T through a new manager checks its
        // data and the saved table list survived, while U is read through the earlier manager.
        ArefFSTableManager.init();
        FSDataTableViewSpi reopened = (FSDataTableViewSpi) new ArefFSTableManager().get("T").getTableView();
        assertEquals(List.of("1:n1", "4:n4", "5:n5", "3:z3"), read(reopened, 1));
        assertEquals(List.of("1:u"), read((FSDataTableViewSpi) manager.get("U").getTableView(), 0));
    }

    @Test
    void aPageOfStoredAndNewRowsLoadsInATransaction() throws IOException {
        TableDef def = def(1, false);
        ArefFSDataTableView view = (ArefFSDataTableView) filled("P", def, new Object[] {1, "a", 1.0}, new Object[] {2, "b", 2.0});
        assertTrue(view.startTransaction());
        // one more than the transaction's row buffer holds, so the new rows move to its own files
        for (int id = 3; id <= MemArefRowsDataAccessor.BUF_SIZE + 3; id++) {
            assertTrue(view.insertRow(row(def, id, "n" + id, 0.0)));
        }
        FSIndex index = view.sortBy(0);
        MemRow[] rows = new MemRow[4];
        long[] pos = new long[4];
        for (int i = 0; i < 4; i++) {
            rows[i] = new MemRow(3);
            // Turns each row id taken from the index into the value loadPage expects for that row.
            pos[i] = view.getRowsIdAccessor().get(index.getRowId(i));
        }
        // One page call mixes two committed rows, a and b, with two rows inserted in this
        // transaction, n3 and n4.
        view.getRowsDataAccessor().loadPage(rows, pos);
        List<Object> names = new ArrayList<>();
        for (MemRow r : rows) {
            names.add(r.get(1));
        }
        assertEquals(List.of("a", "b", "n3", "n4"), names);
        // Rollback ends the transaction without keeping the inserted rows.
        view.rollbackTransaction();
    }

    @Test
    void historizedTableKeepsSnapshotsReadAtTheirDates() {
        TableDef def = def(1, true);
        FSSnapshotsTableViewSpi snapshots = (FSSnapshotsTableViewSpi) new ArefFSTableManager().create("H", def).getTableView();
        assertTrue(snapshots.startTransaction());
        // The old snapshot covers 1000 to 2000 ms; the current one starts at 2000 with a null end,
        // so it stays open.
        Snapshot old = snapshots.insertSnapshot(new DateInterval(DateInterval.Type.DATETIME, new Date(1000), new Date(2000)), new Date());
        Snapshot now = snapshots.insertSnapshot(new DateInterval(DateInterval.Type.DATETIME, new Date(2000), null), new Date());
        assertTrue(snapshots.commitTransaction());
        String[][] content = {{"old"}, {"new", "newer"}};
        int[] sids = {old.getId(), now.getId()};
        for (int s = 0; s < 2; s++) {
            // Each snapshot has its own data table, filled here in its own transaction.
            FSDataTableViewSpi data = snapshots.getSnapshotTable(sids[s]);
            assertTrue(data.startTransaction());
            for (int i = 0; i < content[s].length; i++) {
                assertTrue(data.insertRow(row(def, i, content[s][i], 0.0)));
            }
            assertTrue(data.commitTransaction());
        }

        ArefFSTableManager.init();
        FSSnapshotsTableViewSpi reopened = (FSSnapshotsTableViewSpi) new ArefFSTableManager().get("H").getTableView();
        assertEquals(2, reopened.getSnapshots().size());
        List<String> atDates = new ArrayList<>();
        for (long at : new long[] {1500, 2500}) {
            for (Snapshot s : reopened.getSnapshots()) {
                // Comparing an interval with a Date selects, per the expected result, the snapshot
                // whose interval holds that instant: 1500 falls in 1000 to 2000, and 2500 in the
                // open interval from 2000.
                if (s.getInterval().equals(new Date(at))) {
                    atDates.add(at + "=" + read(reopened.getSnapshotTable(s.getId()), 0));
                }
            }
        }
        assertEquals(List.of("1500=[0:old]", "2500=[0:new, 1:newer]"), atDates);
    }

    @Test
    void newSnapshotIdIsNeitherTakenNorJustDeleted() {
        FSSnapshotsTableViewSpi snapshots = (FSSnapshotsTableViewSpi) new ArefFSTableManager().create("N", def(1, true)).getTableView();
        DateInterval interval = new DateInterval(DateInterval.Type.DATETIME, new Date(0), null);
        assertTrue(snapshots.startTransaction());
        // Ids start at 0, so these two snapshots get 0 and 1.
        snapshots.insertSnapshot(interval, new Date());
        snapshots.insertSnapshot(interval, new Date());
        assertTrue(snapshots.commitTransaction());
        assertTrue(snapshots.startTransaction());
        assertTrue(snapshots.deleteSnapshot(0));
        // After 0 is deleted the next id is 2, not the freed 0.
        assertEquals(2, snapshots.insertSnapshot(interval, new Date()).getId());
        assertTrue(snapshots.commitTransaction());
        // the data of a snapshot deleted in this transaction is removed at commit: its id stays unused
        assertTrue(snapshots.startTransaction());
        assertTrue(snapshots.deleteSnapshot(2));
        // Id 2 was deleted in this same transaction and is not handed out again, so 3 follows and
        // the ids left are 1 and 3.
        assertEquals(3, snapshots.insertSnapshot(interval, new Date()).getId());
        assertTrue(snapshots.commitTransaction());
        List<Integer> ids = new ArrayList<>();
        for (Snapshot sh : snapshots.getSnapshots()) {
            ids.add(sh.getId());
        }
        assertEquals(List.of(1, 3), ids);
    }

    @Test
    void rollbackLeavesTablesUnchangedAndWritesNeedATransaction() {
        TableDef def = def(1, false);
        FSDataTableViewSpi view = filled("R", def, new Object[] {1, "a", 1.0}, new Object[] {2, "b", 2.0});

        // Outside a transaction each write returns false, while updateTimestamp throws instead.
        assertFalse(view.insertRow(row(def, 3, "c", 3.0)));
        assertFalse(view.updateRow(row(def, 1, "x", 1.0), 0));
        assertFalse(view.deleteRow(row(def, 1, null, null), -1));
        assertFalse(view.deleteAll());
        assertThrows(IllegalStateException.class, () -> view.updateTimestamp(new Date()));

        assertTrue(view.startTransaction());
        // A second start while a transaction is open returns false.
        assertFalse(view.startTransaction());
        assertTrue(view.insertRow(row(def, 3, "c", 3.0)));
        assertTrue(view.updateRow(row(def, 1, "x", 1.0), 0));
        assertTrue(view.deleteRow(row(def, 2, null, null), -1));
        view.rollbackTransaction();
        // After rollback the insert, update and delete are all gone.
        assertEquals(List.of("1:a", "2:b"), read(view, 1));
        assertTrue(view.startTransaction());
        assertTrue(view.deleteAll());
        view.rollbackTransaction();
        assertEquals(List.of("1:a", "2:b"), read(view, 0));

        FSSnapshotsTableViewSpi snapshots = (FSSnapshotsTableViewSpi) new ArefFSTableManager().create("S", def(1, true)).getTableView();
        DateInterval interval = new DateInterval(DateInterval.Type.DATETIME, new Date(0), null);
        // Inserting a snapshot outside a transaction returns null rather than a snapshot.
        assertNull(snapshots.insertSnapshot(interval, new Date()));
        assertTrue(snapshots.startTransaction());
        snapshots.insertSnapshot(interval, new Date());
        snapshots.rollbackTransaction();
        assertEquals(0, snapshots.getSnapshots().size());
        assertTrue(snapshots.startTransaction());
        snapshots.rollbackTransaction();
        // After these rollbacks no file whose name contains .t is left in the directory.
        assertEquals(List.of(), List.of(dir.toFile().list((d, name) -> name.contains(".t"))));
    }

    @Test
    void rowsAreDeletedByKeyAndAll() {
        TableDef def = def(2, false);
        // row ids differ from the positions in the ID index
        FSDataTableViewSpi view = filled("K", def, new Object[] {2, "x", 1.0}, new Object[] {1, "a", 2.0},
                new Object[] {1, "c", 3.0}, new Object[] {1, "b", 4.0});
        assertTrue(view.startTransaction());
        // With two key columns a row matches on ID and NAME together: (1, a) exists, while (1, z)
        // and (7, a) do not and return false.
        assertTrue(view.deleteRow(row(def, 1, "a", null), -1));
        assertFalse(view.deleteRow(row(def, 1, "z", null), -1));
        assertFalse(view.deleteRow(row(def, 7, "a", null), -1));
        assertTrue(view.commitTransaction());
        assertEquals(List.of("1:b", "1:c", "2:x"), read(view, 1));

        assertTrue(view.startTransaction());
        // A transaction with no writes still commits successfully.
        assertTrue(view.commitTransaction());
        assertTrue(view.startTransaction());
        // deleteAll and the inserts share one transaction, so after commit only rows 8 and 9
        // remain.
        assertTrue(view.deleteAll());
        assertTrue(view.insertRow(row(def, 9, "n", 0.0)));
        assertTrue(view.insertRow(row(def, 8, "e", 0.0)));
        assertTrue(view.commitTransaction());
        assertEquals(List.of("8:e", "9:n"), read(view, 0));

        assertTrue(view.startTransaction());
        assertTrue(view.deleteRow(row(def, 9, "n", null), -1));
        // After 9 is deleted by key, 8 is the only row left and position 0 deletes it.
        assertTrue(view.deleteRow(row(def, 8, "e", null), 0));
        assertTrue(view.commitTransaction());
        assertEquals(0, view.getRowCount());
        assertEquals(List.of(), read(view, 0));
    }

    @Test
    void changedSortValueMovesTheRowInItsIndex() {
        TableDef def = def(1, false);
        Object[][] rows = new Object[1000][];
        for (int id = 0; id < rows.length; id++) {
            // Zero-padded names n0000 to n0999 keep NAME order the same as ID order before the
            // update.
            rows[id] = new Object[] {id, String.format("n%04d", id), 0.0};
        }
        FSDataTableViewSpi view = filled("O", def, rows);
        assertTrue(view.startTransaction());
        // the row lies in the last subtree of a sort index of several levels
        assertTrue(view.updateRow(row(def, 995, "a", 0.0), view.sortBy(0).indexOf(995)));
        assertTrue(view.commitTransaction());
        // Renamed to a, row 995 must now come first in the NAME order.
        assertEquals("995:a", read(view, 1).get(0));
    }

    @Test
    void rowsBeyondTheMemoryBufferAreReadInTheirTransaction() {
        TableDef def = def(1, false);
        FSDataTableViewSpi view = filled("M", def, new Object[] {0, "n0", 0.0});
        assertTrue(view.startTransaction());
        // more rows than a transaction keeps in memory, so the first of them go to its files
        for (int id = 1; id <= 5001; id++) {
            assertTrue(view.insertRow(row(def, id, "n" + id, 0.0)));
        }
        // In storage order position 0 is the committed row 0 and position 1 the first row inserted
        // in the transaction, id 1.
        assertEquals("1:n1", read(view, -1).get(1));
        view.rollbackTransaction();
    }

    @Test
    void sortIndexesFindValues() {
        TableDef def = def(1, false);
        FSDataTableViewSpi view = filled("I", def, new Object[] {4, "d", 0.0}, new Object[] {1, "b", 0.0},
                new Object[] {2, "b", 0.0}, new Object[] {3, "f", 0.0});
        FSIndex names = view.sortBy(1);
        assertEquals("NAME", names.getSortedColumnName());
        // firstIndexOf(value, from) gives the first position at or after from holding value: names
        // sort as b, b, d, f, so b is at 0 from 0, at 1 from 1, and absent from 2.
        assertEquals(0, names.firstIndexOf("b", 0));
        assertEquals(1, names.firstIndexOf("b", 1));
        assertEquals(-1, names.firstIndexOf("b", 2));
        assertEquals(-1, names.firstIndexOf("c", 0));
        assertEquals(3, names.indexOf("f"));
        // findGE gives the first position not below the key and findLE the last not above it: for
        // c these are 2, the d, and 1, the second b; a is below every name, so findLE returns -1.
        assertEquals(2, names.findGE("c"));
        assertEquals(1, names.findLE("c"));
        assertEquals(3, names.findGE("f"));
        assertEquals(-1, names.findLE("a"));
        // The storage-order index from column -1 has no sort values, so searching it by value
        // throws.
        assertThrows(UnsupportedOperationException.class, () -> view.sortBy(-1).findGE("b"));
    }
}
