/*
 * Checks that a document read back with stored signatures reports their verification state. A test
 * key pair signs an Order, and the signatures are serialized into the document's transaction info.
 * checkSignature and getVerifySignatures are then expected to report OK with signer details for
 * unchanged data, and FAIL for changed data. A signer id the server does not know also gives FAIL,
 * with an unknown user name. setUp builds the PKI and the in-memory server once for all tests, and
 * the order, read and signed helpers build the inputs each test compares.
 */
package so.kernel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.kernel.core.notary.DocVerifyState;
import so.kernel.core.notary.SignatureInfo;
import so.kernel.core.notary.SignatureService;
import so.kernel.core.notary.Signatures;
import so.kernel.core.notary.TestPki;
import so.kernel.core.notary.VerifySignatureInfo;
import so.kernel.core.notary.dom.SignDocument;
import so.kernel.stubs.InMemoryServer;
import so.kernel.stubs.x509.x509URLContextFactory;

class DocumentSignatureTest {

    static {
        // These are set in a static initializer so they hold before any kernel class is
        // initialized by the tests; of the four modes only the client one is active.
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    /**
     * Minimal document type with key field ID and data field QTY, enough for a signature over its
     * content to notice a changed quantity.
     */
    public static class Order extends KDocument {
        public Order() {
            super("Order");
        }

        @Override
        public void define_DataModel() {
            key("ID");
            add("QTY");
        }
    }

    /**
     * Shared by every test and created once in setUp.
     */
    static TestPki pki;
    static InMemoryServer server;

    @BeforeAll
    static void setUp(@TempDir Path tmp) throws Exception {
        pki = new TestPki(tmp);
        // Registers the test CA as the trusted certificate, which the validity check asserted in
        // signatureStateOfADocument depends on.
        x509URLContextFactory.setTrustedCertificates(pki.ca);
        server = new InMemoryServer("clerk", 1);
        // Only user id 42 is registered as a signer with this chain; anUnknownSignerFails signs
        // with id 7 to reach the unknown case.
        server.addSigner(42, "jdoe", "John Doe", new X509Certificate[]{pki.user, pki.ca});
    }

    /**
     * The DOM is built first because the key and field elements are looked up through it; ID is
     * always A-1, so only QTY differs between documents.
     */
    static Order order(int qty) throws Exception {
        Order doc = new Order();
        doc.defineDOM();
        doc.getKeys().de("ID").setContent("A-1");
        doc.de("QTY").setContent(qty);
        return doc;
    }

    /** The document as read from the server: its data and the signatures stored with it. */
    static Order read(int qty, Signatures signs) throws Exception {
        // Gives the document both its data and, through the transaction info, the signatures
        // passed in.
        Order doc = order(qty);
        DocumentInfo info = new DocumentInfo();
        // The signatures pass through InMemoryServer.wire and are stored under GCF_Signs, where
        // the test expects the document to find them.
        info.setProperty("GCF_Signs", InMemoryServer.wire(signs));
        doc.setTransaction(new Transaction(1, 0, 0, null, "orders", info, 0));
        return doc;
    }

    static Signatures signed(int userId) throws Exception {
        // Always signs a document with QTY 7, so reading it back with any other quantity makes the
        // signed content differ from the stored data.
        Order doc = order(7);
        SignDocument sd = SignatureService.createSignDocument();
        // includeAll places every node of the document under the signature, which is why a QTY
        // change is detected.
        sd.getRootNode().includeAll();
        Signatures s = new Signatures();
        // userId is stored with the signature and decides which signer the server reports for it.
        s.add(SignatureService.sign(pki.userKey, doc, sd, new X509Certificate[]{pki.ca, pki.user}, userId));
        return s;
    }

    @Test
    void signatureStateOfADocument() throws Exception {
        Order doc = read(7, signed(42));
        assertEquals(1, doc.getSignatures().size());
        assertEquals(DocVerifyState.State.OK, doc.checkSignature());
        VerifySignatureInfo[] vs = doc.getVerifySignatures();
        assertEquals(1, vs.length);
        SignatureInfo info = vs[0].getSignatureInfo();
        assertEquals("jdoe", info.getUserName());
        assertEquals("John Doe", info.getFullName());
        assertEquals(pki.user, info.getCertificate());
        assertTrue(info.isValidity());

        // The signature still covers QTY 7 but the document now holds 8, so the check fails and
        // the signature info reports invalid.
        Order changed = read(8, signed(42));
        assertEquals(DocVerifyState.State.FAIL, changed.checkSignature());
        assertFalse(changed.getVerifySignatures()[0].getSignatureInfo().isValidity());
    }

    @Test
    void anUnknownSignerFails() throws Exception {
        Order doc = read(7, signed(7));
        assertEquals(DocVerifyState.State.FAIL, doc.checkSignature());
        // No signer is registered for id 7, so the name reported is the literal <UNKNOWN>.
        assertEquals("<UNKNOWN>", doc.getVerifySignatures()[0].getSignatureInfo().getUserName());
    }

    @Test
    void instanceIdIsReadUnderTheServersKey() {
        // Checks that a value stored under DOC_INFO_INSTANCE_ID comes back from getInstanceId.
        GCFDocumentInfo info = new GCFDocumentInfo();
        info.setProperty(GCFConstants.DOC_INFO_INSTANCE_ID, 5);
        assertEquals(5, info.getInstanceId());
    }
}
