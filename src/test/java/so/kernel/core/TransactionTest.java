/*
 * Drives Invoice documents through a Transaction whose listener is an InMemoryServer. Create,
 * update, read, existence checks, refusals, rollback and access rights are checked against what
 * that server stores. The helpers build on one another in order. withTransaction defines the DOM,
 * initializes the document, attaches a new message container and a transaction. open sets the key
 * and starts the transaction. commit processes the started operation, and created runs a whole
 * successful create. The server is an instance field, so every test method starts with an empty
 * store, while transaction ids come from a static counter.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import so.kernel.core.events.ErrorInCommitOperationEvent;
import so.kernel.core.events.EventConstants;
import so.kernel.core.interfaces.KDocumentInterface;
import so.kernel.core.rules.KR_AskSrvForExist;
import so.kernel.core.rules.KR_DataMandatory;
import so.kernel.core.rules.KR_DocumentRead;
import so.kernel.stubs.InMemoryServer;
import so.kernel.stubs.InMemoryServer.Question;

/** Documents committed and looked up through a Transaction, against the stand-in server. */
class TransactionTest {

    static {
        // Unlike TablesTest, the client side is active here.
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    /**
     * These event ids are bound to the server's read and exists questions by server.answer, and
     * the rules raise them.
     */
    private static final int READ = 2001;
    private static final int EXISTS = 2002;

    public static class Line extends KSubDocument {
        @Override
        public void define_DataModel() {
            key("NO");
            add("TEXT");
        }
    }

    /** NO is a normal field twinned with the key, so rules on it see the other normal fields. */
    public static class Invoice extends KDocument {
        public Invoice() {
            super("Invoice");
        }

        @Override
        public void define_DataModel() {
            // NO is added as a normal field and that same field is registered as the key. This is
            // why doc.de("NO") and the rule path "normal.NO" both reach it.
            key(add("NO"));
            add("CUSTOMER");
            add("TOTAL");
            itm("LINES", new Line());
        }

        @Override
        public void define_DocumentRules(KDocumentInterface doc) {
            // With this DATA_VERIFY rule, a commit with an empty CUSTOMER fails verification
            // before anything is sent.
            de("CUSTOMER").addRule(KR_DataMandatory.sharedInstance(), KernelEventConstants.DATA_VERIFY);
        }
    }

    /**
     * The counter is static, so transaction ids stay distinct across the separate test instances.
     */
    private static final AtomicInteger IDS = new AtomicInteger();

    /**
     * JUnit makes a new test instance per test method by default, so stored invoices never leak
     * from one test into another.
     */
    private final InMemoryServer server = new InMemoryServer("tester", 1);
    /** The message panel of the document made last. */
    private ListMessageContainer messages;

    /** The caller's part: a document, and a transaction for the operation named. */
    private Invoice withTransaction(String opName) throws Exception {
        Invoice doc = new Invoice();
        doc.defineDOM();
        doc.initialize();
        // The field is replaced on every call, so it always holds the messages of the document
        // built last. In aDocumentThatFailsVerificationIsNotSent, the error check has to come
        // before created().
        messages = new ListMessageContainer();
        doc.setMessageContainer(messages);
        // Only the create name gets the create id. Any other name, the view name included, gets
        // the update id.
        Operation op = new Operation(Operation.CREATE_OPERATION_NAME.equals(opName) ? Operation.CREATE_OPERATION_ID
                : Operation.UPDATE_OPERATION_ID, opName);
        Transaction t = new Transaction(IDS.incrementAndGet(), 0, 0, op, doc.getName(), null, 0);
        // Registering the server as listener is how starting, committing and rolling back the
        // transaction reach the store.
        t.addTransactionListener(server);
        doc.setTransaction(t);
        return doc;
    }

    /** A document with its keys set and its transaction started. */
    private Invoice open(String no, String opName) throws Exception {
        Invoice doc = withTransaction(opName);
        doc.getKeys().de("NO").setContent(no);
        // Starting an update transaction loads the stored content. The tests read CUSTOMER and
        // LINES back right after open().
        assertNull(doc.getTransaction().startTransaction(doc).getException());
        return doc;
    }

    private static boolean commit(Invoice doc) {
        // commit returns false when verification fails, when the server refuses, or after a
        // rollback.
        return doc.process((Operation) doc.getStartedOperation());
    }

    private Invoice created(String no, String customer) throws Exception {
        Invoice doc = open(no, Operation.CREATE_OPERATION_NAME);
        doc.de("CUSTOMER").setContent(customer);
        // The message texts serve as the failure message, so a verification error shows up in the
        // report.
        assertTrue(commit(doc), messages.texts().toString());
        return doc;
    }

    private static void addLine(Invoice doc, int no, String text) throws Exception {
        SubDataSet lines = (SubDataSet) doc.ds("LINES");
        // Rows come from createSubDocument and only join the set through add.
        SubDocument l = lines.createSubDocument();
        l.de("NO").setContent(no);
        l.de("TEXT").setContent(text);
        lines.add(l);
    }

    private static List<Object> lineTexts(Invoice doc) {
        List<Object> texts = new ArrayList<>();
        for (Data d : ((SubDataSet) doc.ds("LINES")).getAll()) {
            texts.add(((DataSet) d).de("TEXT").getContent());
        }
        // The texts are sorted, so the comparisons do not depend on the order in which rows are
        // stored.
        texts.sort(null);
        return texts;
    }

    @Test
    void committedDocumentIsReadBackWithAMiddleEvent() throws Exception {
        Invoice doc = open("A-1", Operation.CREATE_OPERATION_NAME);
        doc.de("CUSTOMER").setContent("Smith");
        doc.de("TOTAL").setContent(12);
        assertTrue(commit(doc));
        assertTrue(doc.isDocumentCommited());
        assertNull(doc.getTransaction());

        server.answer(READ, Question.READ, "Invoice");
        Invoice reader = withTransaction(Operation.VIEW_OPERATION_NAME);
        // When NO changes, KR_DocumentRead raises READ and copies CUSTOMER and TOTAL from the
        // stored invoice into this document.
        reader.de("NO").addRule(new KR_DocumentRead(reader, READ, new String[] {"CUSTOMER", "TOTAL"}),
                KernelEventConstants.DATA_CHANGED);
        reader.de("NO").setContent("A-1");
        assertEquals("Smith", reader.de("CUSTOMER").getContent());
        assertEquals(12, reader.de("TOTAL").getContent());
    }

    @Test
    void anUpdateSendsItsChangedRowsAndTheNextTransactionStartsFromThem() throws Exception {
        Invoice doc = open("R-1", Operation.CREATE_OPERATION_NAME);
        doc.de("CUSTOMER").setContent("Smith");
        addLine(doc, 1, "bolts");
        addLine(doc, 2, "nuts");
        assertTrue(commit(doc));

        Invoice again = open("R-1", Operation.UPDATE_OPERATION_NAME);
        assertEquals("Smith", again.de("CUSTOMER").getContent());
        assertEquals(List.of("bolts", "nuts"), lineTexts(again));
        SubDataSet lines = (SubDataSet) again.ds("LINES");
        // Rows loaded by the update transaction count as original content, not as additions.
        assertEquals(0, lines.countAdd());
        // The row is found by its key value through the path "keys.NO".
        DataSet bolts = lines.get(1, "keys.NO");
        lines.delete(bolts);
        lines.get(2, "keys.NO").de("TEXT").setContent("hex nuts");
        addLine(again, 3, "washers");
        again.de("CUSTOMER").setContent("Jones");
        // This commit carries one deleted row, one changed row, one added row and the changed
        // CUSTOMER. The third transaction then loads exactly the result.
        assertTrue(commit(again));

        Invoice third = open("R-1", Operation.UPDATE_OPERATION_NAME);
        assertEquals("Jones", third.de("CUSTOMER").getContent());
        assertEquals(List.of("hex nuts", "washers"), lineTexts(third));
    }

    @Test
    void acceptingACommittedDeletionLeavesNoRowDeleted() throws Exception {
        Invoice doc = open("D-1", Operation.CREATE_OPERATION_NAME);
        doc.de("CUSTOMER").setContent("Smith");
        addLine(doc, 1, "bolts");
        assertTrue(commit(doc));

        Invoice again = open("D-1", Operation.UPDATE_OPERATION_NAME);
        SubDataSet lines = (SubDataSet) again.ds("LINES");
        assertTrue(lines.delete(lines.get(1, "keys.NO")));
        assertTrue(commit(again));
        // the caller takes what was committed as the document's original content
        again.changeOriginalContent();
        // Once the committed state is taken as original, the deleted row is no longer counted as
        // pending.
        assertEquals(0, lines.countDelete());
        assertTrue(lines.hasOriginalContent());
    }

    @Test
    void aDocumentThatFailsVerificationIsNotSent() throws Exception {
        Invoice doc = open("V-1", Operation.CREATE_OPERATION_NAME);
        // CUSTOMER was never set, so the mandatory rule fails and nothing is sent.
        assertFalse(commit(doc));
        assertFalse(doc.isDocumentCommited());
        assertTrue(messages.hasErrors());
        // nothing reached the server: the same keys can still be created
        created("V-1", "Smith");
    }

    @Test
    void aRefusedCommitEndsInErrorInCommitOperationEvent() throws Exception {
        created("B-1", "Smith");

        // A second create with the existing key B-1 is refused by the server.
        Invoice second = open("B-1", Operation.CREATE_OPERATION_NAME);
        List<Throwable> errors = new ArrayList<>();
        second.addRule(new Rule() {
            @Override
            protected void apply(KernelEvent e) {
                // The rule receives the ErrorInCommitOperationEvent and keeps its exception, whose
                // message is checked below.
                errors.add(((ErrorInCommitOperationEvent) e).getException());
            }
        }, EventConstants.ERROR_IN_COMMIT_OPERATION_ID);
        second.de("CUSTOMER").setContent("Other");
        assertFalse(commit(second));
        assertEquals(1, errors.size());
        assertTrue(errors.get(0).getMessage().contains("already exists"), errors.get(0).getMessage());
        // Unlike a successful commit, a refused commit leaves the transaction attached.
        assertNotNull(second.getTransaction());

        // The refused create left the first invoice's CUSTOMER unchanged in the store.
        assertEquals("Smith", open("B-1", Operation.UPDATE_OPERATION_NAME).de("CUSTOMER").getContent());
    }

    @Test
    void askSrvForExistSetsItsErrorOnlyWhenTheDocumentExists() throws Exception {
        created("E-1", "Smith");
        server.answer(EXISTS, Question.EXISTS, "Invoice");

        Invoice doc = withTransaction(Operation.CREATE_OPERATION_NAME);
        // The arguments are the event id, the key set "keys", the field path "normal.NO" and the
        // message to show when the invoice exists.
        doc.de("NO").addRule(new KR_AskSrvForExist(doc, EXISTS, "keys", "normal.NO", "Invoice exists already"),
                KernelEventConstants.DATA_CHANGED);
        // E-2 was never stored, so no message appears. E-1 was created above, so it brings the
        // message and ERROR status.
        doc.de("NO").setContent("E-2");
        assertEquals(List.of(), messages.texts());
        doc.de("NO").setContent("E-1");
        assertEquals(List.of("Invoice exists already"), messages.texts());
        assertEquals(Data.ErrorStatus.ERROR, doc.de("NO").getErrorStatus());
    }

    @Test
    void aRolledBackTransactionCommitsNothing() throws Exception {
        created("C-1", "Smith");
        Invoice doc = open("C-1", Operation.UPDATE_OPERATION_NAME);
        doc.de("CUSTOMER").setContent("Jones");
        // After the rollback the document has no started transaction to process, so the commit
        // fails and the change to CUSTOMER never reaches the store.
        assertNull(doc.rollbackTransaction().getException());
        assertFalse(commit(doc));

        assertEquals("Smith", open("C-1", Operation.UPDATE_OPERATION_NAME).de("CUSTOMER").getContent());
    }

    @Test
    void checkAccessRightGCFGrantsAndDenies() throws Exception {
        // Create and view are granted for Invoice, but delete is not, so the answer array is true,
        // false, true.
        server.grant("Invoice", Operation.CREATE_OPERATION_ID, Operation.VIEW_OPERATION_ID);
        Invoice doc = withTransaction(Operation.CREATE_OPERATION_NAME);
        assertArrayEquals(new boolean[] {true, false, true},
                doc.checkAccessRightGCF(new int[] {Operation.CREATE_OPERATION_ID, Operation.DELETE_OPERATION_ID,
                        Operation.VIEW_OPERATION_ID}));
    }
}
