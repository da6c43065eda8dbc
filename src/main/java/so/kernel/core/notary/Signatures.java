/*
 * Holds an ordered, serializable list of SignatureRecord objects and gives indexed access or
 * read-only iteration over it. The expand and compact methods ask each record for a replacement
 * and store it in place when a different object comes back. Both expand methods also collect the
 * accessor of the first path element of each new PathSignatureRecord. XML output goes through an
 * XMLWriter over this object. Parsing runs through a SignaturesParser handler, from which
 * getSignature pulls the result.
 */
package so.kernel.core.notary;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class Signatures implements Serializable, Iterable<SignatureRecord> {
	
	private static final long serialVersionUID = 3702223753544960773L;
    
	private final List<SignatureRecord> items = new ArrayList<SignatureRecord>();
    
	
	public Signatures() {}
    
	public int size() {
        
		return items.size();
    }
    
	
    public SignatureRecord get(int index) {
        return items.get(index);
    }
    
    /**
     * Only the first record is checked, and only a SignatureRecord2 gives a version; an empty list
     * or any other record type gives -1.
     */
    public int getSignatureRecord2Version() {
    	if(!items.isEmpty()) {
    		SignatureRecord r = get(0);
    		if(r instanceof SignatureRecord2) {
    			try {
					// The result is discarded; IOException and ClassNotFoundException are only
					// logged, and the version is still read afterwards.
					r.getSignDocument();
				} catch (IOException ex) {
					Logger.getLogger(Signatures.class.getName()).log(Level.SEVERE, null, ex);
				} catch (ClassNotFoundException ex) {
					Logger.getLogger(Signatures.class.getName()).log(Level.SEVERE, null, ex);
				}
				return ((SignatureRecord2)r).getVersion();
    		}
    	}
    	return -1;
    }
        
	
    public void clear() {
        items.clear();
    }
    
	
    public void add(SignatureRecord signature) {
        items.add(signature);
    }
    
	
    public Iterator<SignatureRecord> getSignatures() {
        // Callers get an unmodifiable view, so they cannot remove records through the iterator.
        return Collections.unmodifiableList(items).iterator();
    }
    
	
    public Iterator<SignatureRecord> iterator() {
        return getSignatures();
    }
    
	
    public String toString() {
        return "Signatures: " + items.toString();
    }
    
	public UserInfo.UserInfoAccessor[] expand(UserInfo info) {
        List<UserInfo.UserInfoAccessor> v = new ArrayList<UserInfo.UserInfoAccessor>();
        UserInfo.UserInfoAccessor[] rval;
        for (int i = 0; i < items.size(); i++) {
            SignatureRecord srec = items.get(i);
            SignatureRecord nrec = srec.expand(info);
            // Identity, not equality, decides replacement. For example, with two records where
            // only the second returns a new PathSignatureRecord, one record is replaced and the
            // array holds one accessor.
            if (nrec != srec) {
                items.set(i, nrec);
                if (nrec instanceof PathSignatureRecord) {
                	// The first path element is cast to UserInfo; any other type throws
                	// ClassCastException.
                	UserInfo u = (UserInfo) ((PathSignatureRecord)nrec).getPath().get(0);
                    v.add(u.getAccessor());
                }
            }
        }
        // When nothing was expanded, the result is a zero-length array rather than null.
        rval = new UserInfo.UserInfoAccessor[v.size()];
        if (!v.isEmpty()) {
            rval = v.toArray(rval);
        }
        return rval;
    }
    
	/**
	 * Uses the same replacement and collection steps as expand(UserInfo), but each record expands
	 * against a server id and an Info.
	 */
	public UserInfo.UserInfoAccessor[] expand(BigInteger serverId, Info info) {
        List <UserInfo.UserInfoAccessor> v = new ArrayList<UserInfo.UserInfoAccessor>();
        UserInfo.UserInfoAccessor[] rval;
        for (int i = 0; i < items.size(); i++) {
            SignatureRecord srec = items.get(i);
            SignatureRecord nrec = srec.expand(serverId, info);
            if (nrec != srec) {
                items.set(i, nrec);
                if (nrec instanceof PathSignatureRecord) {
                	UserInfo u = (UserInfo) ((PathSignatureRecord)nrec).getPath().get(0);
                    v.add(u.getAccessor());
                }
            }
        }
        rval = new UserInfo.UserInfoAccessor[v.size()];
        if (!v.isEmpty()) {
            rval = v.toArray(rval);
        }
        return rval;
    }
    
	/**
	 * The result is true if at least one record's compact call returned a different object, which
	 * then replaces it in place.
	 */
	public boolean compact() {
        boolean rval = false;
        for (int i = 0; i < items.size(); i++) {
            SignatureRecord srec = items.get(i);
            SignatureRecord nrec = srec.compact();
            if (nrec != srec) {
                rval = true;
                items.set(i, nrec);
            }
        }
        return rval;
    }
    
	public UserInfo.UserInfoAccessor[] expand() {
        // Expands every record with a null UserInfo.
        return expand((UserInfo) null);
    }
    
	public void writeToXML(ContentHandler handler) throws SAXException {
        writeToXML(handler, (Properties) null);
    }
    
	public void writeToXML(ContentHandler handler,
            Properties tags) throws SAXException {
        // Every checked failure from writing is logged and rethrown wrapped in a SAXException, so
        // callers handle only one exception type.
        XMLWriter writer = new XMLWriter(this, handler, tags);
        try {
            writer.write();
        }
        catch (CertificateEncodingException ex) {
            Logger.getLogger(Signatures.class.getName()).log(Level.SEVERE, null, ex);
            throw new SAXException(ex);
        }
        catch (SAXException ex) {
            Logger.getLogger(Signatures.class.getName()).log(Level.SEVERE, null, ex);
            throw new SAXException(ex);
        }
        catch (ClassNotFoundException ex) {
            Logger.getLogger(Signatures.class.getName()).log(Level.SEVERE, null, ex);
            throw new SAXException(ex);
        }
        catch (IOException ex) {
            Logger.getLogger(Signatures.class.getName()).log(Level.SEVERE, null, ex);
            throw new SAXException(ex);
        }
    }
    
	public static ContentHandler createXMLContentHandler() {
        return createXMLContentHandler((Properties) null);
    }
    
	public static ContentHandler createXMLContentHandler(Properties tags) {
        // The parser wraps a fresh SignaturesHandler, and getSignature later reads the parsed
        // result from that handler.
        return new SignaturesParser(new SignaturesHandler(), tags);
    }
    
	public static Signatures getSignature(ContentHandler handler) {
        // Only handlers created by createXMLContentHandler are accepted; any other handler throws
        // IllegalArgumentException.
        if (handler instanceof SignaturesParser) {
            return ((SignaturesParser) handler).
                    getHandler().getSignatures();
        }
        throw new IllegalArgumentException("hanlder must be instance of SignatureParser.");
    }
	
}
