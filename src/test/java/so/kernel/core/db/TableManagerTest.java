/*
 * Exercises the table store end to end against a fresh temporary directory per test. Each test
 * points the file-system layer at that directory through system properties, then creates tables
 * through TableManager. Rows go in through a locked connection and a commit, and come back through
 * connections in insertion order (column -1) or sorted on a column. Calling open again on the same
 * directory re-initialises FSTableManager, and the tables are rebuilt from the stored FSTables to
 * check that rows, child links and removals persist. The NIO implementation is chosen once for the
 * class, so open must run before a test touches any table.
 */
package so.kernel.core.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.kernel.core.db.fs.FSTable;
import so.kernel.core.db.fs.FSTableManager;
import so.kernel.core.db.fs.io.nio.RowsIndexNIOAccessor;
import so.kernel.core.db.mem.AbstractMemTable;
import so.kernel.core.db.mem.MemRootTable;
import so.kernel.core.db.mem.MemTable;

/** The db table store in a directory. Table names differ per test: TableManager caches by name. */
class TableManagerTest {

    /**
     * Shared definition for most tests: column 0 holds ints and column 1 strings, which is why the
     * tests sort on 0 and read names from 1.
     */
    private static final TableDef DEF = new TableDef(new String[]{"id", "name"}, new int[]{Types.INT, Types.STRING});

    @BeforeAll
    static void spi() {
        // Set once for the whole class; open only changes the base directory, so every test and
        // every reopen uses this NIO implementation.
        System.setProperty("so.kernel.core.db.fs.spi", "so.kernel.core.db.fs.io.nio.NIOFactorySpi");
    }

    private static void open(Path dir) {
        // The base directory must be in place before init; calling open again on the same
        // directory is how the tests reopen what they stored.
        System.setProperty("so.kernel.core.db.fs.spi.basedir", dir.toString());
        FSTableManager.init();
    }

    /**
     * Reads column col for positions 0 to getSize()-1 in the connection's own order, so a sorted
     * connection yields sorted values.
     */
    private static List<Object> column(TableConnection c, int col) throws Exception {
        List<Object> l = new ArrayList<>();
        for (int i = 0; i < c.getSize(); i++) {
            l.add(c.getValue(i, col));
        }
        return l;
    }

    /** The connection sorted on col, once its index is built in the background. */
    private static TableConnection sorted(Table t, int col) throws Exception {
        TableConnection c = t.getConnection(col);
        CountDownLatch built = new CountDownLatch(1);
        // The queued task runs once the index is built, so the latch opens only then; the
        // 10-second bound makes a stuck build fail the test instead of hanging it.
        c.addTask(built::countDown);
        assertTrue(built.await(10, TimeUnit.SECONDS), "sort index not built");
        return c;
    }

    private static void insert(Table t, Object[]... rows) throws Exception {
        // Rows are buffered on the locked connection and become visible only at commit; with no
        // rows this commits an empty buffer.
        ModifiableTableConnection m = t.getConnection(-1).lockTable();
        for (Object[] r : rows) {
            m.insertRow(r);
        }
        m.commit();
    }

    @Test
    void storesReadsReopensExportsAndHashes(@TempDir Path dir) throws Exception {
        open(dir);
        // A value of 150000 characters is stored and read back intact next to a null.
        char[] big = new char[150000];
        Arrays.fill(big, 'x');
        Object[][] rows = {{3, "c"}, {1, null}, {2, new String(big)}};
        Table t = TableManager.createTable("stored", DEF);
        // Clones go in so that rows keeps its own arrays for the digest comparison against the nil
        // table below.
        insert(t, rows[0].clone(), rows[1].clone(), rows[2].clone());
        List<Object> names = Arrays.asList("c", null, rows[2][1]);
        assertEquals(names, column(t.getConnection(-1), 1));
        TableConnection byId = sorted(t, 0);
        assertEquals(List.of(1, 2, 3), column(byId, 0));
        // In the id-sorted view 1, 2 and 3 sit at positions 0, 1 and 2, so id 3 is found at
        // position 2.
        assertEquals(2, byId.indexOf(3));

        // Re-initialises on the same directory, so the table below is read back from its files,
        // not from memory.
        open(dir);
        FSTable fs = FSTableManager.getTable("stored");
        // Wraps the stored table as a top-level memory table; its sorted view is rebuilt in the
        // background again.
        Table reopened = new MemRootTable(fs);
        assertEquals(names, column(reopened.getConnection(-1), 1));
        assertEquals(List.of(1, 2, 3), column(sorted(reopened, 0), 0));
        // Reopening starts loader threads named DBLoadThread, and all of them must be daemons.
        List<Thread> loaders = Thread.getAllStackTraces().keySet().stream()
                .filter(th -> th.getName().startsWith("DBLoadThread")).toList();
        assertFalse(loaders.isEmpty());
        assertTrue(loaders.stream().allMatch(Thread::isDaemon), "loader threads must not keep the JVM alive");

        File gz = dir.resolve("stored.gz").toFile();
        // Writes the gzip export and returns the digest that is compared with the nil table below.
        byte[] md5 = fs.compact(gz);
        FSTable imported = FSTableManager.createTable("imported", DEF);
        try (InputStream in = new FileInputStream(gz)) {
            // Importing the export into a fresh table of the same definition restores the same
            // names, null and long value included.
            imported.decompact(in);
        }
        assertEquals(names, column(new MemRootTable(imported).getConnection(-1), 1));

        // A nil table has no file; compact(null) only computes the digest, which matches the
        // stored table for the same rows in the same order.
        FSTable nil = FSTableManager.createNilTable(DEF);
        for (Object[] r : rows) {
            nil.insert(r);
        }
        assertArrayEquals(md5, nil.compact(null));
    }

    @Test
    void commitWithNothingBufferedAndExportWithoutSortedColumns(@TempDir Path dir) throws Exception {
        open(dir);
        Table t = TableManager.createTable("empty", DEF);
        // Committing with nothing buffered leaves the table empty and must not fail.
        insert(t);
        assertEquals(0, t.getConnection(-1).getSize());
        TableDef bytes = new TableDef(new String[]{"b"}, new int[]{Types.BYTES});
        Table b = TableManager.createTable("bytes", bytes);
        insert(b, new Object[]{new byte[]{1, 2}});
        FSTable nil = FSTableManager.createNilTable(bytes);
        nil.insert(new Object[]{new byte[]{1, 2}});
        // The BYTES table never has a sorted column requested, yet its export digest still equals
        // that of a nil table with the same row.
        assertArrayEquals(nil.compact(null), ((AbstractMemTable) b).getFSTable().compact(dir.resolve("b.gz").toFile()));
    }

    @Test
    void childAndGrandchildGetTheRowsInsertedAfterThemAndSurviveReopen(@TempDir Path dir) throws Exception {
        open(dir);
        Table p = TableManager.createTable("parent", DEF);
        ModifiableTableConnection m = p.getConnection(-1).lockTable();
        // Row 9 is inserted before the children exist, so they never receive it: child and
        // grandchild end up with 3 and 1 only.
        m.insertRow(new Object[]{9, "before"});
        Table c = TableManager.createTable("child", p);
        Table g = TableManager.createTable("grand", c);
        // A child is found only by its name together with its parent; looking up "child" as a
        // top-level name gives null.
        assertSame(c, TableManager.getTable("child", p));
        assertSame(g, TableManager.getTable("grand", c));
        assertNull(TableManager.getTable("child"));
        // A child created directly in the file layer is wrapped by TableManager on first lookup,
        // and the wrapper is cached, so the second lookup returns the same object.
        FSTable direct = FSTableManager.createTable("direct", ((AbstractMemTable) p).getFSTable());
        Table d = TableManager.getTable("direct", p);
        assertSame(direct, ((AbstractMemTable) d).getFSTable());
        assertSame(d, TableManager.getTable("direct", p));
        Table top = TableManager.createTable("dup", DEF);
        // The same name under a different parent is a different table from the top-level "dup".
        assertNotSame(top, TableManager.createTable("dup", p));
        m.insertRow(new Object[]{3, "c"});
        // The child's own locked connection is never committed. The parent's commit still
        // publishes its row, and the row appears in the parent after 3, giving 9, 3, 1.
        c.getConnection(-1).lockTable().insertRow(new Object[]{1, "a"});
        m.commit();
        assertEquals(List.of(9, 3, 1), column(p.getConnection(-1), 0));
        assertEquals(List.of(3, 1), column(c.getConnection(-1), 0));
        assertEquals(List.of(3, 1), column(g.getConnection(-1), 0));
        // The grandchild's sorted view orders the two rows it received: 1, then 3.
        assertEquals(List.of(1, 3), column(sorted(g, 0), 0));

        open(dir);
        FSTable fp = FSTableManager.getTable("parent");
        // After reopening, each child FSTable is looked up under its parent, and the memory chain
        // is rebuilt root first, then child, then grandchild.
        FSTable fc = FSTableManager.getTable("child", fp);
        FSTable fg = FSTableManager.getTable("grand", fc);
        AbstractMemTable rp = new MemRootTable(fp);
        AbstractMemTable rc = new MemTable(fc, rp);
        AbstractMemTable rg = new MemTable(fg, rc);
        assertEquals(List.of(3, 1), column(rc.getConnection(-1), 0));
        insert(rp, new Object[]{2, "b"});
        // Resetting the child picks up row 2, committed on the reopened root, so the child reads
        // 3, 1, 2 and the grandchild sorts to 1, 2, 3.
        rc.reset();
        assertEquals(List.of(1, 2, 3), column(sorted(rg, 0), 0));
        assertEquals(List.of(3, 1, 2), column(rc.getConnection(-1), 0));
    }

    @Test
    void rowInsertedIntoAChildFSTableReachesItsParent(@TempDir Path dir) throws Exception {
        open(dir);
        FSTable p = FSTableManager.createTable("iparent", DEF);
        FSTable c = FSTableManager.createTable("ichild", p);
        c.insert(new Object[]{1, "a"});
        // The row inserted into the file-level child reaches the parent once forse has run, and
        // the child counts it as one row.
        c.forse();
        assertEquals(List.of(1), column(new MemRootTable(p).getConnection(-1), 0));
        assertEquals(1, c.getRowsCount());
    }

    @Test
    void pagesAndSortIndexLookups(@TempDir Path dir) throws Exception {
        open(dir);
        Table t = TableManager.createTable("paged", DEF);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 250; i++) {
            ids.add(i / 2 * 2); // 0,0,2,2,...,248,248
        }
        // A fixed seed gives the same shuffle on every run.
        Collections.shuffle(ids, new Random(1));
        Object[][] rows = new Object[250][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new Object[]{ids.get(i), "n" + i};
        }
        insert(t, rows);
        assertEquals(ids, column(t.getConnection(-1), 0));
        TableConnection s = sorted(t, 0);
        List<Integer> expected = new ArrayList<>(ids);
        Collections.sort(expected);
        assertEquals(expected, column(s, 0));
        // Each even id appears twice, so value v sorts to positions v and v+1: 120 sits at 120 and
        // 121, and indexOf may return either.
        int i = s.indexOf(120);
        assertTrue(i == 120 || i == 121, "indexOf " + i);
        // Odd ids are absent, so a plain lookup of 121 returns -1.
        assertEquals(-1, s.indexOf(121));
        assertEquals(120, s.firstIndexOf(120));
        assertEquals(121, s.lastIndexOf(120));
        // For the present 120, smaller gives the first of its rows (120) and bigger the last
        // (121).
        assertEquals(120, s.smaller(120));
        assertEquals(121, s.bigger(120));
        assertEquals(121, s.smaller(121)); // absent: the nearest smaller row, and the last row not above it
        // For the absent 121, bigger also gives 121, the last 120 row, and not 122, where the next
        // value starts.
        assertEquals(121, s.bigger(121));
        // A lookup on column 1 of a connection sorted on column 0 returns the position of "n7" in
        // that sorted order.
        assertEquals(rows[7][1], s.getValue(s.indexOf("n7", 1), 1));
        // The third argument is therefore an exclusive end position: 100 sorts to positions 100
        // and 101, both outside the range that ends at 100.
        assertEquals(-1, s.indexOf(100, 0, 100)); // row 100 holds 100 but lies outside the range

        insert(t, new Object[]{121, "odd"}, new Object[]{-1, "low"});
        // After reset, -1 takes sorted position 0 and shifts the rest by one, so the two 120s move
        // to 121 and 122 and the new 121 lands at 123.
        t.reset();
        assertEquals(List.of(-1, 0, 0, 2), column(t.getConnection(0), 0).subList(0, 4));
        assertEquals(123, t.getConnection(0).indexOf(121));
        // In insertion order the 250 earlier rows fill positions 0 to 249, so "odd" is at 250 and
        // "low" at 251.
        assertEquals("low", t.getConnection(-1).getValue(251, 1));
    }

    @Test
    void batchRowIndexLookupFillsARepeatedRow(@TempDir Path dir) throws Exception {
        open(dir);
        insert(TableManager.createTable("repeated", DEF), new Object[]{1, "a"}, new Object[]{2, "b"}, new Object[]{3, "c"});
        // Reads the row-position index file of the stored table directly from the directory.
        RowsIndexNIOAccessor ri = new RowsIndexNIOAccessor(dir.toFile(), FSTableManager.getTable("repeated"));
        ri.open();
        int[] pos = {ri.getPosition(2), ri.getPosition(0)};
        // A batch lookup that names row 2 twice must return the same position in both slots.
        assertArrayEquals(new int[]{pos[0], pos[1], pos[0]}, ri.getPosition(new int[]{2, 0, 2}));
    }

    @Test
    void nullsSortLastInBuiltAndInsertedIndexesAndLookupsAgree(@TempDir Path dir) throws Exception {
        open(dir);
        Table t = TableManager.createTable("nulls", new TableDef(new String[]{"id", "name"}, new int[]{Types.INT, Types.STRING}, new boolean[]{true, false}));
        insert(t, new Object[]{1, "c"}, new Object[]{2, null});
        // In the background-built index the null name ranks after "c".
        assertEquals(Arrays.asList("c", null), column(sorted(t, 1), 1)); // built in the background
        insert(t, new Object[]{3, "b"}, new Object[]{4, null}, new Object[]{5, "a"}, new Object[]{6, "b"});
        t.reset(); // the later rows were added to the built index one by one
        TableConnection s = t.getConnection(1);
        // The rows added one by one also place their null after every string, so both ways of
        // building the index agree.
        assertEquals(Arrays.asList("a", "b", "b", "c", null, null), column(s, 1));
        assertEquals(0, s.indexOf("a"));
        assertEquals(1, s.firstIndexOf("b"));
        assertEquals(3, s.indexOf("c"));
        // Lookups on the merged index agree with that order: the first null is at 4, right after
        // the four strings.
        assertEquals(4, s.firstIndexOf(null));
    }

    @Test
    void valueOfTheWrongTypeIsRefusedBeforeTheTableChanges(@TempDir Path dir) throws Exception {
        open(dir);
        Table t = TableManager.createTable("typed", DEF);
        insert(t, new Object[]{1, "a"});
        ModifiableTableConnection m = t.getConnection(-1).lockTable();
        // The refused value raises an IOException before anything is buffered, and the same locked
        // connection stays usable.
        IOException e = assertThrows(IOException.class, () -> m.insertRow(new Object[]{"x", "b"}));
        assertTrue(e.getMessage().contains("Expect integer number x"), e.getMessage());
        m.insertRow(new Object[]{"3", "c"}); // text and a Long the column type takes are stored as it
        m.insertRow(new Object[]{2L, "d"});
        m.commit();
        t.reset();
        // Equality with Integer lists shows that "3" and 2L were stored as ints, both in insertion
        // order and in the sorted view.
        assertEquals(List.of(1, 3, 2), column(t.getConnection(-1), 0));
        assertEquals(List.of(1, 2, 3), column(t.getConnection(0), 0));
    }

    @Test
    void removingTables(@TempDir Path dir) throws Exception {
        open(dir);
        Table p = TableManager.createTable("rparent", DEF);
        Table c = TableManager.createTable("rchild", p);
        insert(p, new Object[]{1, "a"});
        // Removing the child drops it from both managers and deletes its index file named after
        // parent$child, but the parent's definition file stays.
        TableManager.removeTable(c);
        assertNull(TableManager.getTable("rchild", p));
        assertNull(FSTableManager.getTable("rchild", ((AbstractMemTable) p).getFSTable()));
        assertFalse(dir.resolve("rparent$rchild.rix").toFile().exists());
        assertTrue(dir.resolve("rparent.def").toFile().exists());
        insert(p, new Object[]{2, "b"});
        p.reset();
        // The parent keeps working after losing its child: rows 1 and 2 read back in order.
        assertEquals(List.of(1, 2), column(p.getConnection(-1), 0));

        TableManager.removeTable(p);
        assertNull(TableManager.getTable("rparent"));
        // Removing the last table leaves only the "tables" entry in the directory.
        assertEquals(List.of("tables"), Arrays.asList(dir.toFile().list()));

        // a parent removed before its children: the next open drops the orphans
        Table q = TableManager.createTable("rq", DEF);
        TableManager.createTable("rqgrand", TableManager.createTable("rqchild", q));
        TableManager.createTable("rother", DEF);
        TableManager.removeTable(q);
        open(dir);
        // The grandchild is looked up by its full $-joined stored name; it is gone after the
        // reopen, while the unrelated "rother" survives.
        assertNull(FSTableManager.getTableAsRealname("rq$rqchild$rqgrand"));
        assertTrue(FSTableManager.getTable("rother") != null);
    }
}
