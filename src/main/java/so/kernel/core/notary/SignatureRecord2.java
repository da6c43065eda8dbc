/*
 * Extends the signature record with a format version, a creation time, the signAlg and params
 * fields and an optional certificate path. It also replaces Java serialization of the document
 * with gzip-compressed XML. saveTreeWalker fixes the version at DEFAULT_VERSION and streams the
 * document through an XMLWriter into a SAX transformer and a gzip stream. loadTreeWalker reverses
 * this with a SAX parser feeding SignaturesParser and SignaturesHandler, and takes the version
 * recorded in the data. The creation time is held as milliseconds and turned into a cached
 * UnmutableDate on demand, and getCertificates prefers the certificate path when one is present.
 */
package so.kernel.core.notary;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import so.kernel.core.notary.dom.SignDocument;
import so.util.ContextClassLoaderUtil;
import so.util.calendar.UnmutableDate;

public class SignatureRecord2 extends SignatureRecord {
	
	static final int DEFAULT_VERSION = 6;
    
	private static final long serialVersionUID = -1016885387258271161L;
    
	/**
	 * Format version of the stored document: DEFAULT_VERSION when this record encoded a document,
	 * or the value read back by loadTreeWalker; a record built from bytes holds 0 until
	 * getSignDocument has parsed them. It must keep no field initializer, because the superclass
	 * constructor runs saveTreeWalker, which sets it, before this class's initializers would run
	 * and reset it.
	 */
	private int version;
    
	/**
	 * Creation time in epoch milliseconds; getDate derives its date from it.
	 */
	protected long time;
    
	private transient UnmutableDate date = null;
    
	protected String signAlg;
    
	protected byte[] params;
    
	protected CertPath chain;
    
	
	SignatureRecord2(SignatureRecord2 src) {
        super(src);
        time = src.time;
        version = src.version;
        signAlg = src.signAlg;
        params = src.params;
        chain = src.chain;
    }
    
	SignatureRecord2(SignDocument signDocList, X509Certificate certificate,
            int userId) throws IOException {
        super(signDocList, certificate, userId);
        time = createTime();
    }
    
	SignatureRecord2(SignDocument signDocList, X509Certificate certificate,
            int userId, CertPath certPath, Date timestamp
    		) throws IOException {
        super(signDocList, certificate, userId);
        chain = certPath;
        // timestamp must not be null; only its millisecond value is kept, so later changes to that
        // Date do not affect this record.
        time = timestamp.getTime();
    }
    
	SignatureRecord2(byte[] soSignDocList,
            X509Certificate certificate, int userId, CertPath certPath,
            Date timestamp) throws IOException {
        super(soSignDocList, certificate, userId);
        chain = certPath;
        time = timestamp.getTime();
    }
    
	public int getVersion() {
        return version;
    }
    
	private void initVersion() {
		version = DEFAULT_VERSION;
		
	}
    
	@Override
    protected byte[] saveTreeWalker(SignDocument signDocList)
		
            throws IOException {
        try {
            // The version is set first because the XMLWriter below is constructed with it.
            initVersion();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gout = new GZIPOutputStream(baos);
            BufferedOutputStream out = new BufferedOutputStream(gout);
            SAXTransformerFactory saxTF =
                    (SAXTransformerFactory)
                    SAXTransformerFactory.newInstance();
            TransformerHandler handler =
                    saxTF.newTransformerHandler();
            Transformer transformer =
                    handler.getTransformer();
            transformer.setOutputProperty("encoding", "UTF8");
            transformer.setOutputProperty("indent", "no");
            handler.setResult(new StreamResult(out));
            handler.startDocument();
            XMLWriter writer = new XMLWriter(handler, version);
            writer.writeTreewalker(signDocList, true,
                    (byte[])null, (byte[])null);
            handler.endDocument();
            // Closing the outer buffered stream flushes it and closes the gzip stream, which
            // writes its trailer; calling toByteArray before this would return an incomplete gzip
            // stream.
            out.close();
            return baos.toByteArray();
        }
        catch (TransformerConfigurationException ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (IllegalArgumentException ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (TransformerFactoryConfigurationError ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (SAXException ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Reached only after one of the caught failures has been logged; every such failure is
        // reported as this single IOException.
        throw new IOException("Save treewalker exception");
    }
    
	@Override
    protected SignDocument loadTreeWalker(byte[] b) throws IOException {
        try {
            BufferedInputStream in =
                    new BufferedInputStream(
                            new GZIPInputStream(
                                    new ByteArrayInputStream(b)
                            )
                   );
            SignaturesHandler handler = new SignaturesHandler();
            SAXParserFactory factory = ContextClassLoaderUtil.newSAXParserFactory();
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            // do not resolve external entities in stored data
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (ParserConfigurationException | SAXException ex) {
                Logger.getLogger(SignatureRecord2.class.getName()).log(Level.WARNING, null, ex);
            }
            XMLReader parser = factory.newSAXParser().getXMLReader();
            parser.setContentHandler(
                    new SignaturesParser(
                            handler, (Properties) null
                    )
                   );
            // Errors and fatal errors are rethrown to abort the parse; warnings are ignored.
            parser.setErrorHandler(new ErrorHandler() {
                    public void error(SAXParseException ex)
                        throws SAXException {
                        throw ex;
                    }
                    public void fatalError(SAXParseException ex)
                        throws SAXException {
                        throw ex;
                    }
                    public void warning(SAXParseException ex)
                        throws SAXException {
                    }
            });
            // An IOException from reading the gzip data is not caught below and reaches the caller
            // directly.
            parser.parse(new InputSource(in));
            in.close();
            // The version comes from the parsed data rather than DEFAULT_VERSION, so a loaded
            // record reports the version stored with its document.
            version = handler.getVersion();
            return handler.getTreewalker();
        }
        catch (SAXParseException ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (ParserConfigurationException ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (FactoryConfigurationError ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        }
        catch (SAXException ex) {
            Logger.getLogger(SignatureRecord2.class.getName()).log(Level.SEVERE, null, ex);
        }
        throw new IOException("load tree walker exception");
    }

	private long createTime() {
        return java.lang.System.currentTimeMillis();
    }
    
	private UnmutableDate createDate() {
    	return new UnmutableDate(new Date(time));
    }
    
	/**
	 * Builds the UnmutableDate from time on the first call and caches it in a transient field, so
	 * a deserialized record rebuilds it; the lock keeps concurrent callers on one instance.
	 */
	public Date getDate() {
        synchronized (this) {
            if (date == null) {
                date = createDate();
            }
            return date;
        }
    }
    
	/**
	 * Returns an unmodifiable view of the path's certificates, or an empty list when no path was
	 * given.
	 */
	public List<? extends Certificate> getChain() {
        List<? extends Certificate> rval = Collections.emptyList();
        if (chain != null) {
            rval = Collections.unmodifiableList(chain.getCertificates());
        }
        return rval;
    }
    
	/**
	 * With no path this falls back to the single certificate; otherwise it returns the path's
	 * certificates in path order, assuming every one of them is an X509Certificate.
	 */
	@Override
	public X509Certificate[] getCertificates() {
        if(chain == null) {
        	return super.getCertificates();
        }
        List<X509Certificate> certificates = (List<X509Certificate>) chain.getCertificates();
        return certificates.toArray(new X509Certificate[certificates.size()]);
    }
    
	@Override
    protected SignatureRecord compact() {
        return this;
    }
    
    /** The path record made from this one; a record with plugin signatures keeps them. */
    private ExternalSignatureRecord2 newPathRecord() {
        return this instanceof SignatureRecordPlugin
                ? new ExternalSignatureRecord3(this, (String) null, (String) null, (BigInteger) null)
                : new ExternalSignatureRecord2(this, (String) null, (String) null, (BigInteger) null);
    }

	/**
	 * Returns the wrapper chosen by newPathRecord instead of an ExternalSignatureRecord.
	 */
	@Override
    protected SignatureRecord expand(UserInfo info) {
    	ExternalSignatureRecord2 rval;
    	
        rval = newPathRecord();
        
        return rval;
    }
    
	/**
	 * Same wrapper as expand(UserInfo), then appends info to the new record's path when it is not
	 * null.
	 */
	@Override
    protected SignatureRecord expand(BigInteger serverId,
            Info info) {
        ExternalSignatureRecord2 rval;
        rval = newPathRecord();
        if (info != null) {
            rval.getPath().add(info);
        }
        return rval;
    }
}
