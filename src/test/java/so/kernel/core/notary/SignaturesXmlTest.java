/*
 * Signs an Order from SignatureServiceTest with the test PKI's user key and checks that the
 * signature records still verify after several conversions. Records are written as XML and parsed
 * back, the sign tree goes through Java serialization, and signatures are expanded to external
 * records and compacted again. The CA is registered as trusted with the x509 URL stub before any
 * signing, and verify is always called with the same two-certificate chain. A plugin signature on
 * a single field is followed through each conversion.
 */
package so.kernel.core.notary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InvalidClassException;
import java.io.ObjectOutputStream;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import so.kernel.core.notary.SignatureServiceTest.Order;
import so.kernel.core.notary.dom.SignDocument;
import so.kernel.stubs.x509.x509URLContextFactory;

class SignaturesXmlTest {

    static {
        // Set in the static initialiser, so the mode flags are in place when the class loads,
        // ahead of the @BeforeAll setup.
        System.setProperty("so.kernel.Global.client", "active");
        System.setProperty("so.kernel.Global.server", "disabled");
        System.setProperty("so.kernel.Global.ula", "disabled");
        System.setProperty("so.kernel.Global.applet", "disabled");
    }

    static TestPki pki;
    static X509Certificate[] chain;

    @BeforeAll
    static void keys(@TempDir Path tmp) throws Exception {
        pki = new TestPki(tmp);
        chain = new X509Certificate[]{pki.user, pki.ca};
        // The CA becomes the trusted root for the x509 URL stub, so the verifications below can
        // reach OK.
        x509URLContextFactory.setTrustedCertificates(pki.ca);
    }

    static SignatureRecord signAll(Order doc) throws Exception {
        SignDocument sd = SignatureService.createSignDocument();
        // Includes the whole document in the signature; 42 is the user id that the tests read
        // back.
        sd.getRootNode().includeAll();
        return SignatureService.sign(pki.userKey, doc, sd, chain, 42);
    }

    /** The keys, and QTY through the test plugin. */
    static SignatureRecord signWithPlugin(Order doc) throws Exception {
        SignDocument withPlugin = SignatureService.createSignDocument();
        // Includes every key field, and from the normal segment only QTY, which is signed through
        // the "test" plugin.
        withPlugin.getRootNode().seg(doc.getKeys()).includeAll();
        withPlugin.getRootNode().seg(doc.getNormal()).add(doc.de("QTY")).setPluginId("test");
        return SignatureService.sign(pki.userKey, doc, withPlugin, chain, 42);
    }

    static Signatures roundTrip(Signatures s) throws Exception {
        return roundTrip(s, "no");
    }

    /**
     * Writes the records through an identity transformer into bytes, with indentation on or off,
     * then parses those bytes with SAX into the handler from Signatures.
     */
    static Signatures roundTrip(Signatures s, String indent) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerHandler th = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
        th.getTransformer().setOutputProperty(OutputKeys.INDENT, indent);
        th.setResult(new StreamResult(out));
        th.startDocument();
        s.writeToXML(th);
        th.endDocument();
        ContentHandler h = Signatures.createXMLContentHandler();
        XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        xr.setContentHandler(h);
        xr.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
        return Signatures.getSignature(h);
    }

    static DocVerifyState.State verify(Order doc, SignatureRecord rec) throws Exception {
        return SignatureService.verify(chain, doc, rec).getState();
    }

    @Test
    void recordsReadBackFromXmlVerify() throws Exception {
        Order doc = SignatureServiceTest.order();
        Signatures s = new Signatures();
        s.add(signAll(doc));
        Signatures back = roundTrip(s);
        assertEquals(1, back.size());
        SignatureRecord rec = back.get(0);
        // The record comes back from XML as a SignatureRecord3 and keeps user id 42.
        assertTrue(rec instanceof SignatureRecord3);
        assertEquals(42, rec.getUserId());
        assertEquals(DocVerifyState.State.OK, verify(doc, rec));
        doc.de("NOTE").setContent("changed");
        // Changing NOTE after signing makes the same record fail verification.
        assertEquals(DocVerifyState.State.FAIL, verify(doc, rec));
    }

    @Test
    void indentedXmlReadsBack() throws Exception {
        Order doc = SignatureServiceTest.order();
        Signatures s = new Signatures();
        s.add(signAll(doc));
        // With indentation the extra whitespace between elements must not break parsing or
        // verification.
        SignatureRecord rec = roundTrip(s, "yes").get(0);
        assertEquals(42, rec.getUserId());
        assertEquals(DocVerifyState.State.OK, verify(doc, rec));
    }

    @Test
    void twoRecordsInOneFileStayApart() throws Exception {
        Order doc = SignatureServiceTest.order();
        Signatures s = new Signatures();
        s.add(signWithPlugin(doc));
        s.add(signAll(doc));
        // Only the first record carries a plugin signature; after the round trip the counts (1 and
        // 0) show that the two records did not mix.
        assertEquals(1, ((SignatureRecord3) s.get(0)).getPluginSigns().size());

        Signatures back = roundTrip(s);
        assertEquals(1, ((SignatureRecord3) back.get(0)).getPluginSigns().size());
        assertEquals(0, ((SignatureRecord3) back.get(1)).getPluginSigns().size());
        DocVerifyState first = SignatureService.verify(chain, doc, back.get(0));
        assertEquals(DocVerifyState.State.OK, first.getState());
        // The plugin part of the first record verifies on its own, with a separate state.
        assertEquals(DocPluginVerifyState.State.OK, first.getPluginVerifyStates().get(0).getState());
        assertEquals(DocVerifyState.State.OK, verify(doc, back.get(1)));
    }

    @Test
    void javaSerializedSignTreeReadsBackAndOtherClassesAreRefused() throws Exception {
        SignDocument tree = signAll(SignatureServiceTest.order()).getSignDocument();
        // soSignDocList holds the serialized tree; a record built from those bytes restores it as
        // SignDocumentImpl.
        byte[] stored = new SignatureRecord(tree, null, 42).soSignDocList;
        assertTrue(new SignatureRecord(stored, null, 42).getSignDocument() instanceof SignDocumentImpl);
        ByteArrayOutputStream other = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(other)) {
            out.writeObject(new Point(1, 2));
        }
        SignatureRecord otherRecord = new SignatureRecord(other.toByteArray(), null, 42);
        // A serialized Point is refused with InvalidClassException when the tree is read, not when
        // the record is built.
        assertThrows(InvalidClassException.class, otherRecord::getSignDocument);
    }

    @Test
    void expandedAndCompactedRecordsVerify() throws Exception {
        Order doc = SignatureServiceTest.order();
        Signatures s = new Signatures();
        s.add(signAll(doc));
        // Expanding turns the one record into an ExternalSignatureRecord2; it verifies both
        // expanded and after compact reports a change.
        assertEquals(1, s.expand().length);
        assertTrue(s.get(0) instanceof ExternalSignatureRecord2);
        assertEquals(DocVerifyState.State.OK, verify(doc, s.get(0)));
        assertTrue(s.compact());
        assertEquals(DocVerifyState.State.OK, verify(doc, s.get(0)));
    }

    @Test
    void expandedAndCompactedRecordsKeepTheirPluginSignatures() throws Exception {
        Order doc = SignatureServiceTest.order();
        Signatures s = new Signatures();
        s.add(signWithPlugin(doc));
        s.expand();
        // The plugin signature survives both directions: one entry in the external record and one
        // again after compacting.
        assertEquals(1, ((ExternalSignatureRecord3) s.get(0)).getPluginSigns().size());
        assertTrue(s.compact());
        assertEquals(1, ((SignatureRecord3) s.get(0)).getPluginSigns().size());
        DocVerifyState state = SignatureService.verify(chain, doc, s.get(0));
        assertEquals(DocVerifyState.State.OK, state.getState());
        assertEquals(DocPluginVerifyState.State.OK, state.getPluginVerifyStates().get(0).getState());
    }
}
