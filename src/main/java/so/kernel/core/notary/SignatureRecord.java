/*
 * Holds one user's signature over a signed document list, keeping the document both as a cached
 * object and as encoded bytes. A constructor given a SignDocument encodes it through
 * saveTreeWalker. A constructor given bytes keeps them, and getSignDocument decodes them through
 * loadTreeWalker on first use and caches the result. The document and certificate fields are
 * transient, so default serialization covers the byte fields and user id. writeObject and
 * readObject carry the certificate as a length-prefixed encoded block. SignatureRecord2 overrides
 * the two tree-walker methods to change the byte format and the expand methods to choose the
 * wrapper record.
 */
package so.kernel.core.notary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.kernel.core.notary.dom.SignDocument;
import so.util.ArrayUtil;

public class SignatureRecord implements Serializable {
	
	private static final long serialVersionUID = -2016885387258271161L;
    
	byte[] sign;
    
	byte[] sdSign;
    
	byte[] soSignDocList;
    
	byte[] serialize;
    
	private transient SignDocument signDocList;
    
	private transient X509Certificate certificate;
    
	private final int userId;
    
	/**
	 * Copy constructor: assigns every field from src, so the copy shares the same byte arrays,
	 * cached document and certificate objects with the source.
	 */
	SignatureRecord(SignatureRecord src) {
        
		sign = src.sign;
        sdSign = src.sdSign;
        soSignDocList = src.soSignDocList;
        serialize = src.serialize;
        signDocList = src.signDocList;
        certificate = src.certificate;
        userId = src.userId;
    }
    
	SignatureRecord(SignDocument signDocList, X509Certificate certificate,
            int userId) throws IOException {
        this.signDocList = signDocList;
        this.certificate = certificate;
        this.userId = userId;
        // This calls an overridable method from the constructor, so a subclass override of
        // saveTreeWalker runs before that subclass's own field initializers have run.
        soSignDocList = saveTreeWalker(signDocList);
    }
    
	SignatureRecord(byte[] soSignDocList, X509Certificate certificate,
            int userId) throws IOException {
        this.soSignDocList = ArrayUtil.cloneByteArray(soSignDocList);
        this.certificate = certificate;
        this.userId = userId;
    }

    protected byte[] saveTreeWalker(SignDocument signDocList)
	
            throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(signDocList);
        // Closing before toByteArray flushes the object stream's buffered data into baos; without
        // it the returned bytes could be cut short.
        oos.close();
        return baos.toByteArray();
    }
    
	protected SignDocument loadTreeWalker(byte[] b) throws IOException,
            ClassNotFoundException {
        ObjectInputStream in = null;
        try {
        	ByteArrayInputStream bais = new ByteArrayInputStream(b);
            in = new ObjectInputStream(bais);
            // The filter is installed before readObject so it is checked against every class the
            // stream names, nested objects included; a rejected class makes readObject fail with
            // an InvalidClassException.
            in.setObjectInputFilter(SignaturesHandler.STORED_CLASSES);
            return (SignDocument) in.readObject();
        }
        finally {
            if (in != null) {
            	in.close();
            }
        }
    }
    
    public int getUserId() {
        
    	return userId;
    }
    
    public X509Certificate getCertificate() {
        return certificate;
    }
    
    public X509Certificate[] getCertificates() {
        return new X509Certificate[] {certificate};
    }
    
    /**
     * Decodes soSignDocList on the first call and caches the result; the lock on this keeps two
     * threads from decoding at once and makes both get the same instance. After Java
     * deserialization the transient cache is null, so the next call rebuilds it from the stored
     * bytes.
     */
    SignDocument getSignDocument() throws IOException, ClassNotFoundException {
        synchronized (this) {
            if (signDocList == null) {
                signDocList = loadTreeWalker(soSignDocList);
            }
            return signDocList;
        }
    }
    
    protected SignatureRecord compact() {
        return this;
    }
    
    /**
     * Wraps this record in an ExternalSignatureRecord with null for both strings and the
     * BigInteger; subclasses override this to pick their own wrapper type.
     */
    protected SignatureRecord expand(UserInfo info) {
        ExternalSignatureRecord rval;
        rval = new ExternalSignatureRecord(this, (String) null,
                (String) null, (BigInteger) null);
        return rval;
    }
    
    protected SignatureRecord expand(BigInteger serverId, Info info) {
        ExternalSignatureRecord rval;
        rval = new ExternalSignatureRecord(this, (String) null,
                (String) null, (BigInteger) null);
        if (info != null) {
            rval.getPath().add(info);
        }
        return rval;
    }
    
    /**
     * Formats bytes as a hex dump: a leading newline, then each byte as two lowercase hex digits,
     * sixteen per line, with a tab before the first byte of a line, a space before the others and
     * a newline after every sixteenth. For {0x0A, 0xFF}, i=0 adds a tab, '0' and 'a', and i=1 adds
     * a space and 'ff', giving newline, tab, "0a ff" with no trailing newline. A null array prints
     * as [null].
     */
    static String print(byte[] buf) {
        String rval;
        if (buf == null) {
        	rval = "[null]";
        }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append('\n');
            for (int i = 0; i < buf.length; i++) {
                if ((i & 0xf) == 0) {
                    sb.append('\t');
                }
                else {
                    sb.append(' ');
                }
                int c = ((int) buf[i]) & 0xff;
                if (c < 16) {
                    sb.append('0');
                }
                sb.append(Integer.toString(c, 16));
                if ((i & 0xf) == 0xf) {
                    sb.append('\n');
                }
            }
            rval = sb.toString();
        }
        return rval;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append("UserId:\t").append(userId);
        sb.append("\nSignature:").append(print(sign));
        sb.append("\nSDL signature:").append(print(sdSign));
        try {
            sb.append("\nCertificate:").append(print(certificate == null ? null : certificate.getEncoded()));
        }
        catch (CertificateEncodingException e) {
            Logger.getLogger(SignatureRecord.class.getName()).log(Level.SEVERE, null, e);
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private void readObject(ObjectInputStream in)
	
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        try {
            CertificateFactory factory;
            factory = CertificateFactory.getInstance("X.509");
            int len = in.readInt();
            byte[] buf = new byte[len];
            int off = 0;
            // read may return fewer bytes than asked, so the loop repeats until len reaches zero;
            // a -1 result means the stream ended early.
            while (len > 0) {
                int clen = in.read(buf, off, len);
                if (clen == -1) {
                	throw new EOFException();
                }
                if (clen > 0) {
                    off += clen;
                    len -= clen;
                }
            }
            if (buf.length > 0) {
                certificate = (X509Certificate)
                        factory.generateCertificate(
                                new ByteArrayInputStream(buf)
                        );
            }
        }
        catch (CertificateException e) {
            Logger.getLogger(SignatureRecord.class.getName()).log(Level.SEVERE, null, e);
            throw new IOException(e.getMessage(), e);
        }
    }
    
    /**
     * Writes the certificate after the default fields as its encoded length followed by the bytes,
     * or a single 0 when there is none. readObject reads them back in this same order, and a
     * length of 0 leaves certificate null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        try {
            if (certificate != null) {
                byte[] b = certificate.getEncoded();
                out.writeInt(b.length);
                out.write(b);
            }
            else {
                out.writeInt(0);
            }
        }
        catch (CertificateEncodingException e) {
        	Logger.getLogger(SignatureRecord.class.getName()).log(Level.SEVERE, null, e);
            throw new IOException(e.getMessage(), e);
        }
    }
}
