/*
 * Saves documents, transactions and the binder space environment through DesktopOutputStream and
 * reads them back through DesktopInputStream. The checks cover fields, sub-sets, the message
 * container and the started transaction, and that the restored document can still finish its
 * transaction against the in-memory server. Further tests cover Java serialization of a document,
 * a document with a historized table saved before any transaction, variable expiry across a save
 * and load, and the rejection of damaged streams. Unlike the other kernel tests here, the client
 * role is active.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopOutputStream;
import so.kernel.stubs.InMemoryServer;

/** Desktop objects saved to a desktop stream and restored. */
class DesktopPersistenceTest {

    static {
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    /** A document with a historized table, used before any transaction starts. */
    public static class Rated extends KDocument {
        private static final long serialVersionUID = 1L;

        public Rated() {
            super("Rated");
        }

        @Override
        public void define_DataModel() {
            key("ID");
        }

        @Override
        public void define_HistorizeModel() {
            define_Ht("rates", "RATES");
        }
    }

    /**
     * JUnit makes one test instance per method by default, so each test gets a fresh server.
     */
    private final InMemoryServer server = new InMemoryServer("tester", 1);

    /**
     * Builds an Order in the middle of a create transaction. The key is set and the transaction
     * started through the server listener, then the fields, ADDR, two LINES rows with QTY 10 and
     * 20, and one NOTES entry are filled.
     */
    private Order filledWithTransaction() throws Exception {
        Order doc = Order.create(new ListMessageContainer());
        Transaction t = new Transaction(41, 0, 0, new Operation(Operation.CREATE_OPERATION_ID, Operation.CREATE_OPERATION_NAME),
                doc.getName(), null, 0);
        t.addTransactionListener(server);
        doc.setTransaction(t);
        doc.getKeys().de("ID").setContent("O-7");
        // startTransaction returns a result whose exception is null on success; the listener and
        // the transaction must be in place first.
        assertNull(t.startTransaction(doc).getException());
        doc.de("CUSTOMER").setContent("ACME");
        doc.de("AMOUNT").setContent(250);
        doc.ds("ADDR").de("CITY").setContent("Lyon");
        SubDataSet lines = (SubDataSet) doc.ds("LINES");
        for (int i = 1; i <= 2; i++) {
            SubDocument l = lines.createSubDocument();
            l.de("NO").setContent(i);
            l.de("QTY").setContent(10 * i);
            lines.add(l);
        }
        KNumberedSubDataSet notes = (KNumberedSubDataSet) doc.ds("NOTES");
        // On the numbered set, addDocument creates the row and puts it in the set in one call,
        // unlike createSubDocument and add above.
        notes.addDocument().de("TEXT").setContent("fragile");
        return doc;
    }

    /**
     * Collects one field from every row of a sub-set, by countAll and getAllAt.
     */
    private static List<Object> column(DataSet set, String field) {
        List<Object> l = new ArrayList<>();
        SubDataSet sub = (SubDataSet) set;
        for (int i = 0; i < sub.countAll(); i++) {
            l.add(((DataSet) sub.getAllAt(i)).de(field).getContent());
        }
        return l;
    }

    @Test
    void filledDocumentWithItsTransactionComesBack() throws Exception {
        Order doc = filledWithTransaction();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DesktopOutputStream out = new DesktopOutputStream(bo);
        // The transaction is written after the document that refers to it, then an int. Reading
        // follows the same order.
        out.writeObject(doc);
        out.writeObject(doc.getTransaction());
        out.writeInt(99);
        out.close();

        DesktopInputStream in = new DesktopInputStream(new ByteArrayInputStream(bo.toByteArray()));
        Order back = (Order) in.readObject();
        // Identity is expected: the transaction read second is the very object the restored
        // document already holds.
        assertTrue(in.readObject() == back.getTransaction());
        assertEquals(99, in.readInt());

        assertEquals("O-7", back.getKeys().de("ID").getContent());
        assertEquals("ACME", back.de("CUSTOMER").getContent());
        assertEquals(250, back.de("AMOUNT").getInt(0));
        assertEquals("Lyon", back.ds("ADDR").de("CITY").getContent());
        assertEquals(List.of(10, 20), column(back.ds("LINES"), "QTY"));
        assertEquals(List.of("fragile"), column(back.ds("NOTES"), "TEXT"));
        assertTrue(back.getMessageContainer() instanceof ListMessageContainer);
        assertEquals(Operation.CREATE_OPERATION_ID, ((Operation) back.getStartedOperation()).getID());
        Transaction t = back.getTransaction();
        assertEquals(41, t.getId());
        assertEquals(doc.getTransaction().getSign(), t.getSign());
        assertEquals("Order", t.getBinderName());

        // the restored document goes on with its transaction: verified and committed
        t.addTransactionListener(server);
        assertTrue(back.process((Operation) back.getStartedOperation()));
        // To see the commit, a second Order is opened by key under update transaction 42 and reads
        // back the customer and line quantities.
        Order stored = Order.create(null);
        Transaction read = new Transaction(42, 0, 0, new Operation(Operation.UPDATE_OPERATION_ID, Operation.UPDATE_OPERATION_NAME), stored.getName(), null, 0);
        read.addTransactionListener(server);
        stored.setTransaction(read);
        stored.getKeys().de("ID").setContent("O-7");
        assertNull(read.startTransaction(stored).getException());
        assertEquals("ACME", stored.de("CUSTOMER").getContent());
        assertEquals(List.of(10, 20), column(stored.ds("LINES"), "QTY"));
    }

    @Test
    void javaDeserializedDocumentKeepsWorking() throws Exception {
        Order doc = Order.create(null);
        doc.de("CUSTOMER").setContent("ACME");
        doc.de("AMOUNT").setContent(250);
        // The copy wire returns must still accept properties and pass documentVerify.
        Order back = InMemoryServer.wire(doc);
        back.setProperty("note", "urgent");
        assertEquals("urgent", back.getProperty("note"));
        assertTrue(back.documentVerify());
    }

    @Test
    void documentWithAHistoricalTableIsSavedBeforeItsTransaction() throws Exception {
        Rated doc = new Rated();
        doc.defineDOM();
        // The document is defined and initialized but has no transaction when it is written.
        doc.initialize();
        doc.getKeys().de("ID").setContent("R-1");
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DesktopOutputStream out = new DesktopOutputStream(bo);
        out.writeObject(doc);
        out.close();
        Rated back = (Rated) new DesktopInputStream(new ByteArrayInputStream(bo.toByteArray())).readObject();
        assertEquals("R-1", back.getKeys().de("ID").getContent());
    }

    @Test
    void binderSpaceVariablesKeepTheirExpiry() throws Exception {
        Order doc = Order.create(null);
        BinderSpaceEnvironment env = doc.getBinderSpaceEnvironment();
        env.set("user", "anna");
        // The third argument sets the lifetime, and -1 leaves "stale" already expired. Expiry
        // times in timeouts are epoch milliseconds, so "token" must expire more than an hour from
        // now.
        env.set("token", "t-1", 2);
        env.set("stale", "gone", -1);
        // an expired variable is dropped on reading, under the reader and then the writer lock
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertNull(env.get("stale")));
        // An expired "stale" is put back so that it is in the saved environment and must be
        // dropped when read after loading.
        env.set("stale", "again", -1);
        Long expiry = env.timeouts.get("token");
        assertTrue(expiry > System.currentTimeMillis() + 3600000L);

        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DesktopOutputStream out = new DesktopOutputStream(bo);
        // The root environment is shared: a new Order created after the load sees the loaded
        // values.
        BinderSpaceEnvironment.saveRootEnvironmentDesktop(out);
        out.close();

        // These changes after the save are undone by the load. "user" returns, and "token" is
        // "t-1" again with its original expiry.
        env.zap("user");
        env.set("token", "t-2");
        BinderSpaceEnvironment.loadRootEnvironmentDesktop(new DesktopInputStream(new ByteArrayInputStream(bo.toByteArray())));
        BinderSpaceEnvironment loaded = new Order().getBinderSpaceEnvironment();
        assertEquals("anna", loaded.get("user"));
        assertEquals("t-1", loaded.get("token"));
        assertNull(loaded.get("stale"));
        assertEquals(expiry, loaded.timeouts.get("token"));
        // getName finds a variable's name from its value.
        assertEquals("user", loaded.getName(loaded.get("user")));
    }

    @Test
    void corruptedStreamsAreRefused() throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DesktopOutputStream out = new DesktopOutputStream(bo);
        out.writeObject(filledWithTransaction());
        out.close();
        byte[] good = bo.toByteArray();

        byte[] badHeader = good.clone();
        // A changed byte 5 already fails in the constructor, so the header is checked on
        // construction. An invalid value at byte 8 passes the constructor and fails only in
        // readObject.
        badHeader[5] ^= 0x40;
        assertThrows(StreamCorruptedException.class, () -> new DesktopInputStream(new ByteArrayInputStream(badHeader)));

        byte[] badCode = good.clone();
        badCode[8] = 0x7F;
        assertThrows(StreamCorruptedException.class, () -> new DesktopInputStream(new ByteArrayInputStream(badCode)).readObject());

        // A stream cut in half fails with some IOException. Eight bytes pass the constructor, and
        // readObject then hits end of stream.
        byte[] cut = java.util.Arrays.copyOf(good, good.length / 2);
        assertThrows(IOException.class, () -> new DesktopInputStream(new ByteArrayInputStream(cut)).readObject());
        assertThrows(EOFException.class, () -> new DesktopInputStream(new ByteArrayInputStream(java.util.Arrays.copyOf(good, 8))).readObject());
        // The unchanged bytes still read, so each failure above comes from its damage alone.
        assertNotNull(new DesktopInputStream(new ByteArrayInputStream(good)).readObject());
    }
}
