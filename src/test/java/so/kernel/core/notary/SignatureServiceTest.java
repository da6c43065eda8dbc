/*
 * Tests SignatureService signing and verifying an Order with keys and certificates made by
 * TestPki. The key fields and QTY go into the sign tree and NOTE is left out, so edits to NOTE
 * keep the signature valid while edits to QTY or the key make it fail. Further cases cover a field
 * signed under a plugin id, an EC certificate limited to nonRepudiation, and an expired
 * certificate, which verify refuses by throwing rather than by returning FAIL. The CA is set as
 * trusted once, before all tests.
 */
package so.kernel.core.notary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.kernel.core.KDocument;
import so.kernel.core.notary.dom.SignDataSet;
import so.kernel.core.notary.dom.SignDocument;
import so.kernel.stubs.x509.x509URLContextFactory;

class SignatureServiceTest {

    static {
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    public static class Order extends KDocument {
        public Order() {
            super("Order");
        }

        @Override
        public void define_DataModel() {
            key("ID");
            add("QTY");
            add("NOTE");
        }
    }

    static TestPki pki;

    @BeforeAll
    static void keys(@TempDir Path tmp) throws Exception {
        // The PKI is built once for the class, with the optional expired and EC certificates,
        // because running keytool is slow.
        pki = new TestPki(tmp).withExpiredCertificate().withNonRepudiationCertificate();
        x509URLContextFactory.setTrustedCertificates(pki.ca);
    }

    static Order order() throws Exception {
        Order doc = new Order();
        doc.defineDOM();
        doc.getKeys().de("ID").setContent("A-1");
        doc.de("QTY").setContent(7);
        doc.de("NOTE").setContent("first line\r\nsecond line");
        return doc;
    }

    /** Keys and QTY are signed, NOTE is left out of the sign tree. */
    static SignDocument tree(Order doc) {
        SignDocument sd = SignatureService.createSignDocument();
        // includeAll brings every key field into the tree, while of the normal data only QTY is
        // added.
        sd.getRootNode().seg(doc.getKeys()).includeAll();
        SignDataSet normal = sd.getRootNode().seg(doc.getNormal());
        normal.add(doc.de("QTY"));
        return sd;
    }

    static SignatureRecord sign(Order doc, X509Certificate... chain) throws Exception {
        // The chain is passed in the caller's order. The first test gives the CA first, yet the
        // record reports the user certificate.
        return SignatureService.sign(pki.userKey, doc, tree(doc), chain, 42);
    }

    @Test
    void signedDataVerifiesUntilASignedFieldChanges() throws Exception {
        Order doc = order();
        SignatureRecord rec = sign(doc, pki.ca, pki.user);
        assertTrue(rec instanceof SignatureRecord3);
        assertEquals(pki.user, rec.getCertificate());
        X509Certificate[] chain = {pki.user, pki.ca};
        assertEquals(DocVerifyState.State.OK, SignatureService.verify(chain, doc, rec).getState());

        // NOTE lies outside the sign tree, so changing it leaves the result OK.
        doc.de("NOTE").setContent("not signed");
        assertEquals(DocVerifyState.State.OK, SignatureService.verify(chain, doc, rec).getState());

        doc.de("QTY").setContent(8);
        assertEquals(DocVerifyState.State.FAIL, SignatureService.verify(chain, doc, rec).getState());
        // QTY is put back to 7 first, so the next FAIL comes from the changed key alone.
        doc.de("QTY").setContent(7);
        doc.getKeys().de("ID").setContent("A-2");
        assertEquals(DocVerifyState.State.FAIL, SignatureService.verify(chain, doc, rec).getState());
    }

    @Test
    void aChangedFieldFailsWhateverThePluginsSay() throws Exception {
        Order doc = order();
        SignDocument sd = SignatureService.createSignDocument();
        sd.getRootNode().seg(doc.getKeys()).includeAll();
        SignDataSet normal = sd.getRootNode().seg(doc.getNormal());
        normal.add(doc.de("QTY"));
        // NOTE is signed under the plugin id "test", while QTY stays under the main signature.
        normal.add(doc.de("NOTE")).setPluginId("test");
        SignatureRecord rec = SignatureService.sign(pki.userKey, doc, sd, new X509Certificate[]{pki.ca, pki.user}, 42);
        // QTY is under the main signature, NOTE under the plugin's, which still verifies
        doc.de("QTY").setContent(8);
        assertEquals(DocVerifyState.State.FAIL, SignatureService.verify(new X509Certificate[]{pki.user, pki.ca}, doc, rec).getState());
    }

    @Test
    void aNonRepudiationOnlyEcCertificateVerifiesWithTheRecordsAlgorithm() throws Exception {
        Order doc = order();
        // The EC key signs, and verification must use the algorithm stored in the record.
        SignatureRecord rec = SignatureService.sign(pki.ecKey, doc, tree(doc), new X509Certificate[]{pki.ca, pki.ecUser}, 42);
        X509Certificate[] chain = {pki.ecUser, pki.ca};
        assertEquals(DocVerifyState.State.OK, SignatureService.verify(chain, doc, rec).getState());
        doc.de("QTY").setContent(8);
        assertEquals(DocVerifyState.State.FAIL, SignatureService.verify(chain, doc, rec).getState());
    }

    @Test
    void aCertificateNotValidAtTheDateIsRefused() throws Exception {
        Order doc = order();
        SignatureRecord expired = sign(doc, pki.expiredUser, pki.ca);
        // An expired certificate makes verify throw CertPathValidatorException with reason
        // EXPIRED, not return a FAIL state.
        CertPathValidatorException e = assertThrows(CertPathValidatorException.class,
                () -> SignatureService.verify(new X509Certificate[]{pki.expiredUser, pki.ca}, doc, expired));
        assertEquals(BasicReason.EXPIRED, e.getReason());
    }
}
