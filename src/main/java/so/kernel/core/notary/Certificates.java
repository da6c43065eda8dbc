/*
 * Holds a flat list of certificates with adding, lookup, removal and containment by
 * Certificate.equals. As in CertPaths, the list is transient and serialized by hand as a count
 * followed by each certificate's length and encoded bytes. Reading parses every entry with an
 * X.509 CertificateFactory. No method here locks the list.
 */
package so.kernel.core.notary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Certificates implements Serializable {

	private static final long serialVersionUID = -5724454177335394665L;

	public Certificates() {
		super();
	}
	
	/**
	 * Transient because the custom serialization methods store it; readObject reassigns it, since
	 * initializers do not run on deserialization.
	 */
	private transient List<Certificate> items = new ArrayList<Certificate>();

	public void add(Certificate cert) {
		items.add(cert);
	}
	
	public int size() {
		return items.size();
	}
	
	public Certificate get(int index) {
		return items.get(index);
	}
	
	/**
	 * Removes only the first equal certificate.
	 */
	public boolean remove(Certificate cert) {
		return items.remove(cert);
	}
	
	public Certificate[] getCertificates() {
		
		return items.toArray(new Certificate[items.size()]);
		
	}
	
	public boolean contains(Certificate cert) {

		return items.contains(cert);

	}
	
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		items = new ArrayList<Certificate>();
		
		int count = in.readInt();
		
		CertificateFactory factory = null;
		
		try {
			// The factory is created only when there is something to parse.
			if (count > 0) {
				factory = CertificateFactory.getInstance("X.509");
			}
			
			for (int i = 0; i < count; i++) {
				int len = in.readInt();
				if (len < 0) {
					throw new InvalidObjectException("Negative certificate length: " + len);
				}
				
				// Copies in chunks of at most 8192 bytes, so the output grows only with bytes
				// actually read. read may return fewer bytes than asked, so the loop runs until
				// len reaches zero, and an end of stream (-1) becomes EOFException.
				byte[] chunk = new byte[Math.min(len, 8192)];
				ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
				while (len > 0) {
					int clen = in.read(chunk, 0, Math.min(len, chunk.length));
					if (clen == -1) {
						throw new EOFException();
					} else if (clen > 0) {
						bos.write(chunk, 0, clen);
						len -= clen;
					}
				}
				byte[] buf = bos.toByteArray();
				
				Certificate cert = factory.generateCertificate(new ByteArrayInputStream(buf));
				items.add(cert);
			}
		} catch (CertificateException e) {
			Logger.getLogger(Certificates.class.getName()).log(Level.SEVERE, null, e);
			throw new IOException(e);
		}
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(items.size());
		
		for (int i = 0; i < items.size(); i++) {
			Certificate cert = items.get(i);
			try {
				// An encoding failure is logged and rethrown as IOException.
				byte[] b = cert.getEncoded();
				out.writeInt(b.length);
				out.write(b);
			} catch (CertificateEncodingException e) {
				Logger.getLogger(Certificates.class.getName()).log(Level.SEVERE, null, e);
				throw new IOException(e);
			}
		}
	}

}
