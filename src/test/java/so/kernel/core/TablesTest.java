/*
 * Checks that a document reaches its reference and historical tables by name, and that Cache finds
 * items through each of its indexes. The operation maps event ids to table names, the transaction
 * carries the binder "People", and the client then asks the server for the table with that name.
 * One InMemoryServer is filled once in server() and shared by every test. A fresh Person from
 * person() is used for each lookup. The reference test puts a new COUNTRIES table for "People" on
 * that shared server, so later reads that reach the server see the one-row table.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import so.kernel.core.cache.Cache;
import so.kernel.core.cache.CacheItem;
import so.util.CloseableIterator;
import so.kernel.core.ht.DateInterval;
import so.kernel.core.ht.DefaultHistorizeModel;
import so.kernel.core.ht.HTObject;
import so.kernel.core.ht.SnapshotObject;
import so.kernel.stubs.InMemoryServer;

/** Reference and historical tables loaded from the stand-in server, and the row cache. */
class TablesTest {

    static {
        // These are set in the static initializer, so they are in place before server() or any
        // test method runs.
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.client", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    /**
     * These are event ids that person() maps to table names. MISSING is mapped but never put on
     * the server, so lookups of it fail.
     */
    private static final int COUNTRIES = 301;
    private static final int RATES = 302;
    private static final int MISSING = 303;
    private static final Date JAN = new Date(1704067200000L); // 2024-01-01
    private static final Date JUL = new Date(1719792000000L); // 2024-07-01

    private static InMemoryServer server;

    /**
     * The model declares a reference named "COUNTRIES" and a historical table that the document
     * knows as "rates" and the server as "RATES". This is why doc.ht("rates") below reaches the
     * RATES rows.
     */
    public static class Person extends KDocument {
        public Person() {
            super("Person");
        }

        @Override
        public void define_DataModel() {
            key("ID");
            add("COUNTRY");
        }

        @Override
        public void define_ReferenceModel() {
            define_Ref("COUNTRIES");
        }

        @Override
        public void define_HistorizeModel() {
            define_Ht("rates", "RATES");
        }
    }

    @BeforeAll
    static void server() {
        server = new InMemoryServer("anna", 7);
        // The substitute maps the column alias "name" to NAME_EN, so getValueAt(1, "name") reads
        // the NAME_EN column.
        Properties substitute = new Properties();
        substitute.setProperty("name", "NAME_EN");
        server.putReferenceTable("People", COUNTRIES, 11, substitute, new String[] {"CODE", "NAME_EN"},
                new Object[][] {{"FR", "France"}, {"DE", "Germany"}, {"IT", "Italy"}});
        server.putHistoricalTable("People", RATES, 12, new Properties(), new String[] {"CUR", "RATE"});
        // EUR at 1.10 is valid from JAN to JUL, EUR at 1.05 from JUL with no end, and CHF at 0.95
        // from JAN with no end. A day in January therefore gives CHF and EUR 1.10, and a day after
        // JUL gives CHF and EUR 1.05.
        server.addHistoricalRow("People", RATES, JAN, JUL, "EUR", 1.10);
        server.addHistoricalRow("People", RATES, JUL, null, "EUR", 1.05);
        server.addHistoricalRow("People", RATES, JAN, null, "CHF", 0.95);
    }

    /** A document of the binder "People" whose operation (the transaction's) names the tables. */
    private static Person person() {
        Person doc = new Person();
        doc.defineDOM();
        // The binder name "People" selects which server tables the lookups see. The second test
        // swaps in "Other".
        doc.setParentShortcut(new BinderShortcut("people", "People", null, null, null, new DataSet("keys"), null, "people", 5, 0));
        // A table is found through the operation, which names it by its event id.
        Operation op = new Operation(1, "open");
        op.addEventID(COUNTRIES, "COUNTRIES");
        op.addEventID(RATES, "RATES");
        op.addEventID(MISSING, "MISSING");
        doc.setTransaction(new Transaction(1, 0, 0, op, "People", null, 5));
        return doc;
    }

    @Test
    void referenceTableLoadsIntoAModel() {
        Person doc = person();
        // The rows keep the order they were put in: FR, DE and IT at rows 0, 1 and 2.
        DefaultReferenceModel model = doc.ref("COUNTRIES");
        assertEquals(3, model.getRowCount());
        assertEquals("Germany", model.getValueAt(1, "name"));
        assertEquals("IT", model.getValueAt(2, "CODE"));
        assertEquals(List.of("France", "Germany", "Italy"), model.getDataColumnVector("name"));

        // the server's table changes; a second document is answered from the client's copy
        server.putReferenceTable("People", COUNTRIES, 11, new Properties(), new String[] {"CODE", "NAME_EN"},
                new Object[][] {{"ES", "Spain"}});
        // The new document still reads "Germany" at row 1 rather than "Spain", so the second
        // lookup does not fetch the replaced table again.
        assertEquals("Germany", person().ref("COUNTRIES").getValueAt(1, "name"));

        assertEquals("NAME_EN", ClientReferenceTablesManager.getSubstitute(doc, "COUNTRIES").getProperty("name"));
        // Both overloads, by name and by key array, throw NoSuchElementException for a name that
        // has no table.
        assertThrows(NoSuchElementException.class, () -> ClientReferenceTablesManager.getReferenceModel(doc, "MISSING"));
        assertThrows(NoSuchElementException.class, () -> ClientReferenceTablesManager.getReferenceModel(doc, new Object[] {"MISSING"}));
    }

    @Test
    void substituteFirstThenTheTableItself() {
        // The same event id under another binder: table 13 has only a CODE column and an empty
        // substitute.
        server.putReferenceTable("Other", COUNTRIES, 13, new Properties(), new String[] {"CODE"}, new Object[][] {{"PL"}, {"CZ"}});
        Person doc = person();
        doc.setParentShortcut(new BinderShortcut("other", "Other", null, null, null, new DataSet("keys"), null, "other", 6, 0));
        // The table was put with empty Properties, so its substitute is empty.
        assertTrue(ClientReferenceTablesManager.getSubstitute(doc, "COUNTRIES").isEmpty());
        // the object the substitute request loaded is ready to be read
        DefaultReferenceModel model = ClientReferenceTablesManager.getReferenceModel(doc, "COUNTRIES");
        assertEquals(2, model.getRowCount());
        assertEquals("CZ", model.getValueAt(1, "CODE"));
    }

    @Test
    void historicalSnapshotsFollowTheDate() {
        Person doc = person();
        // the current snapshot, asked for first, with no date
        HTObject now = ClientHistoricalTable.getHistorizeObject(doc, "RATES");
        // The current snapshot holds two rows: CHF, and EUR at 1.05 only. Column 1 of row 0 is
        // 1.05.
        assertEquals(2, now.getRowCount());
        assertEquals(1.05, now.getValueAt(0, 1));

        SnapshotObject rates = doc.ht("rates");
        assertEquals(2, rates.getTableInfo().getColumnCount());

        // 86400000 ms is one day, so this date falls in [JAN, JUL) and selects that interval.
        assertTrue(rates.setTime(new Date(JAN.getTime() + 86400000L)));
        assertEquals(new DateInterval(JAN, JUL), rates.getInterval());
        DefaultHistorizeModel model = doc.ht("rates", 0);
        assertEquals(2, model.getRowCount());
        assertEquals("CHF", model.getValueAt(0, "CUR"));
        assertEquals(1.10, model.getValueAt(1, "RATE"));

        assertTrue(rates.setTime(new Date(JUL.getTime() + 86400000L)));
        // For today's date the interval is the open one from JUL. A null end means no end date.
        assertEquals(new DateInterval(JUL, null), ClientHistoricalTable.getSnapshotInterval(doc, "RATES", new Date()));
        assertEquals(1.05, model.getValueAt(1, "RATE"));

        assertEquals(1.05, ClientHistoricalTable.getHistorizeObject(doc, "RATES", 0).getValueAt(1, 1));
        // back to January, then the current snapshot: the model shows the current rows again
        assertTrue(rates.setTime(new Date(JAN.getTime() + 86400000L)));
        assertTrue(rates.setNowTime());
        assertTrue(rates.isNowSnapshot());
        assertEquals(1.05, model.getValueAt(1, "RATE"));
        // a date within the current interval is kept, and the snapshot is no longer the current one
        Date august = new Date(JUL.getTime() + 40 * 86400000L);
        assertTrue(rates.setTime(august));
        assertFalse(rates.isNowSnapshot());
        assertEquals(august, rates.getTime());
        rates.cleanTime();
        assertNull(rates.getInterval());

        // before any row is valid there is no snapshot
        assertFalse(rates.setTime(new Date(JAN.getTime() - 1)));
        assertNull(ClientHistoricalTable.getSnapshotInterval(doc, "RATES", new Date(0)));
        // test reports whether a historical table exists for the name. MISSING has none on the
        // server.
        assertTrue(ClientHistoricalTable.test(doc, "RATES"));
        assertFalse(ClientHistoricalTable.test(doc, "MISSING"));
    }

    @Test
    void cacheFindsItemsByEachIndex() {
        // Only "name" and "id" are indexed. "event" is stored in each item but cannot be looked
        // up.
        Cache<Object> cache = new Cache<Object>(new String[] {"name", "id"});
        cache.put(new CacheItem<Object>(new String[] {"name", "id", "event"}, new Object[] {"People", 11, 301}));
        cache.put(new CacheItem<Object>(new String[] {"name", "id", "event"}, new Object[] {"People", 12, 302}));
        cache.put(new CacheItem<Object>(new String[] {"name", "id", "event"}, new Object[] {"Orders", 13, 301}));

        // get returns an enumeration of the matching items. Id 12 matches only the second item.
        assertEquals(302, cache.get("id", 12).nextElement().get("event"));
        int n = 0;
        CloseableIterator<CacheItem<Object>> i = cache.iterator("name", "People");
        while (i.hasNext()) {
            assertEquals("People", i.next().get("name"));
            n++;
        }
        // The iterator is closed once the loop is done with it.
        i.close();
        assertEquals(2, n);
        CacheItem<Object> orders = cache.get("name", "Orders").nextElement();
        // Removing one item drops it from every index, as the lookup by id 13 then shows.
        cache.remove(orders);
        assertFalse(cache.get("id", 13).hasMoreElements());
        assertSame(null, cache.getFirstItem("name", "Orders"));

        // removed by the index it iterates, the items leave that index too
        cache.remove("name", "People");
        assertFalse(cache.get("name", "People").hasMoreElements());
        assertSame(null, cache.getFirstItem("name", "People"));
        // Items removed through the "name" index are also gone from the "id" index.
        assertFalse(cache.get("id", 11).hasMoreElements());
    }
}
