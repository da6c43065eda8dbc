/*
 * Checks CAUtil against a test PKI built once in a temporary directory: it loads key stores and
 * certificates from DER, PEM and PKCS#7, sorts a chain and exports it. CertPaths2 is tested as
 * well: it activates a chain, keeps its state history across an InMemoryServer round trip, and
 * takes additions from several threads at once.
 */
package so.kernel.core.notary;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import so.kernel.stubs.InMemoryServer;

class CAUtilTest {

    /**
     * Built once for the class and shared by all tests, which only read it.
     */
    static TestPki pki;

    @BeforeAll
    static void keys(@TempDir Path tmp) throws Exception {
        pki = new TestPki(tmp);
    }

    static Certificate[] load(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            return CAUtil.loadCertificates(in);
        }
    }

    @Test
    void loadsKeyStoresAndCertificatesInDerAndPem() throws Exception {
        // tryToLoadKeyStore returns the store it could open, here typed PKCS12, and null rather
        // than an exception when no type accepts the file or the password.
        KeyStore ks = CAUtil.tryToLoadKeyStore(pki.store, TestPki.PASS);
        assertNotNull(ks);
        assertEquals("PKCS12", ks.getType());
        assertTrue(CAUtil.getCertificates(ks).contains(pki.ca));
        // no installed type loads it: a wrong password, a file that is no key store
        assertNull(CAUtil.tryToLoadKeyStore(pki.store, "wrong".toCharArray()));
        assertNull(CAUtil.tryToLoadKeyStore(pki.get("ca.pem"), TestPki.PASS));

        // The helper reads a DER file and a PEM file alike, each giving a single certificate.
        assertArrayEquals(new Certificate[]{pki.user}, load(pki.get("user.der")));
        assertArrayEquals(new Certificate[]{pki.ca}, load(pki.get("ca.pem")));
        byte[] pem = Files.readAllBytes(pki.get("ca.pem").toPath());
        byte[] junk = "Certificate of the test CA:\n".getBytes();
        byte[] both = Arrays.copyOf(junk, junk.length + pem.length);
        System.arraycopy(pem, 0, both, junk.length, pem.length);
        // Free text in front of the PEM block is skipped: the result is still exactly the CA
        // certificate.
        assertArrayEquals(new Certificate[]{pki.ca}, CAUtil.loadCertificates(new ByteArrayInputStream(both)));
    }

    @Test
    void sortsAChainAndWritesItAsPkcs7() throws Exception {
        Certificate[] chain = {pki.user, pki.ca};
        // Sorting puts the leaf first and its issuer after it, whatever the input order.
        assertArrayEquals(chain, CAUtil.sort(Arrays.asList(pki.ca, pki.user)));

        File p7 = pki.get("chain.p7b");
        CAUtil.exportCP2PKCS7(CAUtil.toX509CertArray(chain), p7);
        // The export is PEM-armoured PKCS#7 text, and it reads back as the same chain in the same
        // order.
        assertTrue(Files.readString(p7.toPath()).startsWith("-----BEGIN PKCS #7 SIGNED DATA-----"));
        assertArrayEquals(chain, load(p7));
    }

    @Test
    void aCertificateThatOnlySharesTheSubjectIsNotActivated() throws Exception {
        CertPaths2 paths = new CertPaths2();
        paths.addAndActivate(new Certificate[]{pki.user, pki.ca});
        // keytool's own self-signed certificate of the user key: same subject, never activated
        Certificate selfSigned = CAUtil.tryToLoadKeyStore(pki.store, TestPki.PASS).getCertificate("user");
        // Matching goes by the whole certificate, so keytool's self-signed certificate for the
        // same key and subject does not count as activated.
        assertTrue(paths.isActivated(new Certificate[]{pki.user}));
        assertTrue(!paths.isActivated(new Certificate[]{selfSigned}));
    }

    @Test
    void chainListsCrossTheWireWithTheirHistory() throws Exception {
        Certificate[] chain = {pki.user, pki.ca};
        CertPaths2 paths = new CertPaths2();
        paths.addAndActivate(chain);
        // The activation time is taken just after activating; the sleeps make active+1 fall before
        // the deactivation, so asking at that moment still gives ACTIVE.
        Date active = new Date();
        Thread.sleep(5);
        paths.deactivate(0);
        Thread.sleep(5);
        // The wire round trip must keep both the chain and its timestamps for the history lookups
        // below.
        CertPaths2 back = InMemoryServer.wire(paths);
        assertArrayEquals(chain, back.get(0));
        assertEquals(CertPaths.State.ACTIVE, back.getState(0, new Date(active.getTime() + 1)));
        assertEquals(CertPaths.State.DEACTIVE, back.getState(0));
        assertTrue(back.isActivated(chain, new Date(active.getTime() + 1)));
        assertTrue(!back.isActivated(chain));

        Certificates certs = new Certificates();
        certs.add(pki.ca);
        assertTrue(InMemoryServer.wire(certs).contains(pki.ca));
    }

    @Test
    void chainsAddedFromSeveralThreadsEachKeepAHistory() throws Exception {
        CertPaths2 paths = new CertPaths2();
        Thread[] threads = new Thread[8];
        for (int t = 0; t < threads.length; t++) {
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 2000; i++) {
                    paths.addAndActivate(new Certificate[]{pki.user});
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        // With 8 threads each adding 2000 chains, all 16000 entries must be present and each must
        // be ACTIVE, so no concurrent addition is lost.
        assertEquals(16000, paths.size());
        for (int i = 0; i < paths.size(); i++) {
            assertEquals(CertPaths.State.ACTIVE, paths.getState(i));
        }
    }
}
