/*
 * Holds an ordered list of certificate chains, each a Certificate array, with lookups by index and
 * by element-wise chain equality. The state methods here return fixed defaults: every chain is
 * ACTIVE, no dates are known, and the first and last states are NONE. contains and isActivated go
 * through getState, so a subclass that overrides it changes which chains count as active.
 * Serialization writes each chain as the encoded forms of its certificates, and reading parses
 * every entry back with an X.509 CertificateFactory.
 */
package so.kernel.core.notary;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CertPaths implements Serializable, Cloneable {

	private static final long serialVersionUID = 541249167689231549L;

	public CertPaths() {
		super();
	}

	/**
	 * Transient because writeObject and readObject store the chains by hand. readObject must
	 * reassign it, because field initializers of a serializable class do not run on
	 * deserialization.
	 */
	private transient List<Certificate[]> items = new ArrayList<Certificate[]>();

	/**
	 * Returns ACTIVE for any index without checking it, so at this level every stored chain counts
	 * as active.
	 */
	public CertPaths.State getState(int index) {		
		return State.ACTIVE;
	}

	/**
	 * Ignores the date and gives the same default as getState(int).
	 */
	public CertPaths.State getState(int index, Date date) {
		return State.ACTIVE;
	}

	public State getLastState(int index) {
		return CertPaths.State.NONE;
	}

	/**
	 * CertPaths2 writes getId and reads it back as an index into values(), so each id must stay
	 * equal to its declaration position.
	 */
	public enum State {
		NONE(0), ADD(1), ACTIVE(2), DEACTIVE(3);
		
		private final int id;
		
		State(int id) {
			this.id = id;
		}
		
		public int getId() {
			return id;
		}
	}
	
	/**
	 * No date is known at this level, so the result is null.
	 */
	public Date getStateDate(int index) {
		return null;
	}
	
	/**
	 * A one-element history holding NONE, paired with getStatesDate's single null date.
	 */
	public State[] getStates(int index) {
		return new State[] {
			CertPaths.State.NONE
		};
	}
	
	public Date[] getStatesDate(int index) {
		return new Date[1];
	}
	
	/**
	 * Stores the caller's array itself, not a copy, so get later returns that same array.
	 */
	public void add(Certificate[] cert) {
		
		synchronized (items) {
			items.add(cert);
		}
		
	}

	/**
	 * Activation needs a state history, which this class does not keep; CertPaths2 overrides this
	 * method, activate and deactivate.
	 */
	public void addAndActivate(Certificate[] cert) {
		
		throw new UnsupportedOperationException();
		
	}
	
	public void activate(int index) {
		
		throw new UnsupportedOperationException();
		
	}

	public void deactivate(int index) {
		
		throw new UnsupportedOperationException();
		
	}
	
	public int size() {
		
		synchronized (items) {
			return items.size();
		}
		
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size()-1.
	 */
	public Certificate[] get(int index) {
		
		synchronized (items) {
			return items.get(index);
		}
		
	}

	/**
	 * List.remove(Object) compares arrays by identity, so only the exact array instance passed to
	 * add is removed; an equal but distinct chain is left in place.
	 */
	public boolean remove(Certificate[] cert) {
		
		synchronized (items) {
			return items.remove(cert);
		}
		
	}

	/**
	 * Removes by position, which shifts every later index down by one.
	 */
	public void remove(int index) {
		
		synchronized (items) {
			items.remove(index);
		}
		
	}
	
	/**
	 * Copies the outer list into a new array; the inner chain arrays are shared.
	 */
	public Certificate[][] getCertificates() {
		
		return items.toArray(new Certificate[items.size()][]);
		
	}
	
	/**
	 * Compares element by element with Certificate.equals, which compares encoded forms; two empty
	 * arrays count as equal.
	 */
	private boolean cmpCertChain(Certificate[] c1, Certificate[] c2) {

		if (c1.length != c2.length) {
			return false;
		}

		for (int i = 0; i < c1.length; i++) {
			if (!c1[i].equals(c2[i])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * True only for a chain that matches element by element and that getState reports as ACTIVE.
	 */
	public boolean contains(Certificate[] cert) {

		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Certificate[] certificates = items.get(i);
				if (cmpCertChain(certificates, cert)
						&& getState(i) == State.ACTIVE) {
					return true;
				}
			}
	
			return false;
		}
	}
	
	/**
	 * True when the stored chain is strictly longer than the given one, every given certificate
	 * occurs in the stored chain, and some given certificate issues no other stored
	 * certificate. Any non-X509 certificate makes the casts fail with ClassCastException.
	 */
	private boolean canRebuild(Certificate[] certificates, Certificate[] cert) {
		
		// Should test if it repairable
		
		if (certificates.length <= cert.length) {
			// A given chain at least as long as the stored one cannot be a shorter part of it; the
			// equal-length case is left to cmpCertChain.
			return false;
		}
		
		for (Certificate c : cert) {
			X509Certificate x509c = (X509Certificate) c;
			Principal subjectDN = x509c.getSubjectDN();
			
			boolean found = false;
			for (Certificate tac : certificates) {
				X509Certificate x509tac = (X509Certificate) tac;
				Principal taSubject = x509tac.getSubjectDN();
				if (subjectDN.equals(taSubject) && c.equals(tac)) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				return false;
			}
		}
		
		// Second pass: it looks for a given certificate whose subject is not the issuer of any
		// other stored certificate. For example, stored [leaf, intermediate, root] with given
		// [leaf] returns true, while given [intermediate, root] finds an issuer for both and
		// returns false.
		Certificate leaf = null;
		
		for (Certificate c : cert) {

			X509Certificate x509c = (X509Certificate) c;
			Principal subjectDN = x509c.getSubjectDN();
			
			boolean found = false;
			for (Certificate c1 : certificates) {
				// Identity skips an entry only when the very same object sits in both arrays; an
				// equal but distinct self-signed certificate still counts as issuing itself.
				if (c1 == c) {
					continue;
				}
				X509Certificate x509c1 = (X509Certificate) c1;

				Principal issuerDN = x509c1.getIssuerDN();
				if (subjectDN.equals(issuerDN)) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				leaf = c;
				break;
			}
			
		}
		
		return leaf != null;
	
	}

	/**
	 * A null date makes CertPaths2.getState(int, Date) fall back to the newest state.
	 */
	public boolean isActivated(Certificate[] cert) {
		return isActivated(cert, null);	
	}
	
	/**
	 * A stored chain qualifies if it equals cert exactly or canRebuild accepts it, and it must
	 * also be ACTIVE at the given date.
	 */
	public boolean isActivated(Certificate[] cert, Date date) {

		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Certificate[] certificates = items.get(i);
				if ((cmpCertChain(certificates, cert)
						|| canRebuild(certificates, cert))
						&& getState(i, date) == State.ACTIVE) {
					return true;
				}
			}
	
			return false;
		}
	}

	public State getFirstState(int index) {
		return CertPaths.State.NONE;
	}

	/**
	 * Returns the first index whose chain matches element by element, or -1; unlike contains, it
	 * ignores state.
	 */
	public int indexOf(Certificate[] cert) {
		
		synchronized (items) {
			for (int i = 0; i < items.size(); i++) {
				Certificate[] certificates = items.get(i);
				if (cmpCertChain(certificates, cert)) {
					return i;
				}
			}
	
			return -1;
		}
		
	}

	/**
	 * Reads the layout writeObject writes: a chain count, then for each chain a certificate count,
	 * then for each certificate a length followed by that many encoded bytes.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		items = new ArrayList<Certificate[]>();
		
		int count = in.readInt();
		
		// The factory is only created when the count is positive, so an empty list reads without
		// any X.509 support.
		CertificateFactory factory = null;
		
		try {
			if (count > 0) {
				factory = CertificateFactory.getInstance("X.509");
			}
			
			for (int i = 0; i < count; i++) {
				int cpCount = in.readInt();
				if (cpCount < 0) {
					throw new InvalidObjectException("Negative certificate path length: " + cpCount);
				}
				
				List<Certificate> certList = new ArrayList<Certificate>();
				for (int j = 0; j < cpCount; j++) {
					int len = in.readInt();
					byte[] buf = readEncoded(in, len);
					
					certList.add(factory.generateCertificate(new ByteArrayInputStream(buf)));
				}
				
				items.add(certList.toArray(new Certificate[certList.size()]));
			}
		} catch (CertificateException e) {
			Logger.getLogger(CertPaths.class.getName()).log(Level.SEVERE, null, e);
			throw new IOException(e);
		}
	}
	
	/**
	 * Reads exactly len bytes in steps of at most 8192, so memory grows only with bytes actually
	 * read instead of allocating len bytes up front. For example, len 20000 reads 8192, 8192 and
	 * then 3616. readFully throws EOFException if the stream ends early, and a len of 0 returns an
	 * empty array.
	 */
	private static byte[] readEncoded(ObjectInputStream in, int len) throws IOException {
		if (len < 0) {
			throw new InvalidObjectException("Negative certificate length: " + len);
		}
		byte[] chunk = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk.length);
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			bos.write(chunk, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			// Holds the list lock for the whole write so the count written matches the chains that
			// follow.
			synchronized (items) {
				out.writeInt(items.size());
				for (Certificate[] certificates : items) {
					out.writeInt(certificates.length);
					for (int i = 0; i < certificates.length; i++) {
						Certificate cert = certificates[i];
						byte[] b = cert.getEncoded();
						out.writeInt(b.length);
						out.write(b);
					}
				}
			}
		} catch (CertificateEncodingException e) {
			Logger.getLogger(CertPaths.class.getName()).log(Level.SEVERE, null, e);
			throw new IOException(e);
		}
	}
	
	/**
	 * Shallow copy: the new list holds the same chain arrays, but adding to or removing from one
	 * copy leaves the other unchanged.
	 */
	@Override
	public Object clone() {
		try {
			CertPaths result = (CertPaths) super.clone();
			if (items != null) {
				result.items = new ArrayList<Certificate[]>(items);
			}
			
			return result;
			
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException("Impossible exception", ex);
		}
	}
	
}
