/*
 * Static helpers for X.509 certificates and key stores: reading certificates from DER or
 * PEM-armoured streams, ordering them into a chain, probing key store types for a file, and
 * writing or reading certificate paths as Base64 PKCS7. Reading goes through loadCertificates,
 * which relies on mark and reset. The isDerSequence, isBase64 and findBeginBase64 probes each mark
 * the stream, inspect some bytes and reset, so the certificate factory later reads from the right
 * position. Key store loading either tries one type or walks every registered type in the order
 * sortKeyStores gives. Most failures are logged and turned into null returns.
 */
package so.kernel.core.notary;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.FileUtil;
import so.util.jndi.prop.SysPropUtil;

//*****************************************************************************
//
public final class CAUtil {

    /**
     * Mark limit used by the probes and by loadCertificates, 4194304 bytes (4 MiB). Under the
     * InputStream contract, reading more than this after a mark may make reset fail.
     */
    private final static int     ENC_MAX_LENGTH = 4194304;

    /**
     * Key store types that are tried first, in exactly this order, by sortKeyStores.
     */
    private final static List<String>  PRIME_TYPES = java.util.Arrays.asList("PKCS12", "PKCS11", "PKCS7", "JKS");
    
    public final static String[]  CERT_FILE_EXTENSIONS =
        {"ca",
         "cer",
         "crt",
         "csr",
         "keystore",
         "jks",
         "cacerts",
         "p12", "pfx",
         "p7b", "p7r",
         "pem",
         "usr"};

    //___________________________________________________________________________
    //
    private CAUtil() {

    }

    //___________________________________________________________________________
    //
    public static synchronized KeyStore getCAKeyStore()
                                         throws KeyStoreException,
                                                IOException,
                                                NoSuchAlgorithmException,
                                                CertificateException {
        // The replace call binds only to the literal suffix, so only that part gets platform
        // separators. The java.home value from SysPropUtil is used as returned.
        String fileName = SysPropUtil.getProperty("java.home") +
                            "/lib/security/cacerts".replace('/', File.separatorChar);

        // Opened as JKS with the fixed store password. The stream is closed in finally, and a
        // close failure is only logged, so the loaded store is still returned.
        KeyStore     keystore  = KeyStore.getInstance("JKS");
        String       passwd    = "changeit";
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(fileName);
            keystore.load(fin, passwd.toCharArray());
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ex) {
                    Logger.getLogger(CAUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return keystore;
    }

    //___________________________________________________________________________
    //
    static CertPath createCertPath(X509Certificate[] x509Certificates) {
        // Logs and returns null when the factory rejects the chain. exportCP2PKCS7 turns that null
        // into an exception, while toCertPath is the variant that propagates the error.
        try {
            CertificateFactory      certFact    = CertificateFactory.getInstance("X.509");
            return certFact.generateCertPath(java.util.Arrays.asList(x509Certificates));

        } catch (CertificateException ex) {
            Logger.getLogger(CAUtil.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }
    
    //__________________________________________________________________________
    //
    static void saveCP2PKCS7(CertPath path, DataOutputStream out)
                                                throws CertificateEncodingException,
                                                        IOException {
        byte[]      b   = path.getEncoded("PKCS7");

        // MIME Base64 with lines of at most 76 characters, separated by the platform line
        // separator. No BEGIN/END armour is written, unlike exportCP2PKCS7.
        out.write(Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encode(b));
        out.flush();
    }

    //___________________________________________________________________________
    //
    static CertPath loadCP2PKCS7(CertPath path,
                                        DataInputStream in)
                                        throws IOException,
                                               CertificateException {
        // Reads everything left in the stream. The MIME decoder skips line separators and other
        // characters outside the Base64 alphabet, so output from saveCP2PKCS7 decodes back.
        byte[]          b   = Base64.getMimeDecoder().decode(in.readAllBytes());

        CertificateFactory  cf = CertificateFactory.getInstance("X.509");
        return cf.generateCertPath(new ByteArrayInputStream(b), "PKCS7");
    }

    //___________________________________________________________________________
    //
    private static int readFully(InputStream in, byte[] buf, int off, int len)
                                                            throws IOException {
        int     rval = 0;

        // Keeps reading until len bytes arrive or a read returns 0 or -1, so a short count means
        // no more bytes came. The return value is the number of bytes stored starting at off.
        for (int n = 1; n > 0 && len > 0; ) {
            n = in.read(buf, off, len);
            if (n > 0) {
                rval += n;
                len  -= n;
                off  += n;
            }
        }

        return rval;
    }

    //___________________________________________________________________________
    //
    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream    out = new ByteArrayOutputStream();

        byte[]      b = new byte[512];
        // Each pass fills up to 512 bytes, and a pass that stores nothing ends the copy.
        for (int n = readFully(in, b, 0, b.length); n > 0; ) {
            out.write(b, 0, n);
            n = readFully(in, b, 0, b.length);
        }

        return out.toByteArray();
    }

    //___________________________________________________________________________
    //
    private static boolean isDerSequence(InputStream in) throws IOException {
        // Marks first so that every exit path can reset; the stream position is unchanged whatever
        // the result.
        in.mark(ENC_MAX_LENGTH);
        byte[]      b = new byte[4];
        int     len   = readFully(in, b, 0, b.length);

        // 0x30 is the DER tag of a SEQUENCE. Fewer than four bytes, or any other first byte, is
        // not treated as DER.
        if (len != b.length || b[0] != 0x30) {
            in.reset();
            return false;
        }

        // H becomes the full encoded size, header plus content. The short form adds 2 header
        // bytes, 0x81 adds one length byte (3 in all), and 0x82 adds two (4). Example: 30 82 01 0A
        // gives 0x010A = 266, plus 4 = 270. Longer length forms are rejected.
        len = b[1] & 0xff;
        int     H = -1;

        if (len < 0x80) {
            H = len + 2;
        } else if (len == 0x81) {
            H = (b[2] & 0xff) + 3;
        } else if (len == 0x82) {
            H = (((b[2] & 0xff) << 8) | (b[3] & 0xff)) + 4;
        } else {
            in.reset();
            return false;
        }

        // When the whole encoding is shorter than the four bytes already read (H of 2 or 3), it is
        // re-read from the mark. Otherwise the remaining H - 4 bytes must be present, for example
        // 266 more in the case above.
        if (H < b.length) {
            in.reset();
            len = readFully(in, b, 0, H);
            if (len != H) {
                in.reset();
                return false;
            }

        } else {
            int     n = H - b.length;
            byte[]  buf = new byte[n];

            len = readFully(in, buf, 0, buf.length);
            if (len != n) {
                in.reset();
                return false;
            }
        }

        in.reset();
        return true;
    }
        
    //___________________________________________________________________________
    //
    private static boolean isBase64(InputStream in) throws IOException {
        // Needs available() to report at least ten bytes, the marker length; otherwise it answers
        // false without reading. The mark covers exactly the bytes read, and reset restores the
        // position.
        if (in.available() >= "-----BEGIN".length()) {
            in.mark("-----BEGIN".length());
            byte[]      bb = new byte["-----BEGIN".length()];

            int n = readFully(in, bb, 0, bb.length);

            in.reset();
            // The bytes are turned into a String with the platform default charset before the
            // comparison.
            return "-----BEGIN".equals(new String(bb, 0, n));

        } else {
            return false;

        }
    }

    //___________________________________________________________________________
    //
    private static void findBeginBase64(InputStream in) throws IOException {
        // Scans forward for the first -----BEGIN using a ten-byte window, counting in length the
        // bytes that come before it. After reset only those bytes are skipped, so the stream ends
        // up positioned at the marker.
        in.mark(ENC_MAX_LENGTH);

        byte[]      b = new byte["-----BEGIN".length()];
        boolean     found = false;
        int         length = 0;

        if (in.available() >= b.length) {
            int         p = -1;
            int n = readFully(in, b, 0, b.length);
            StringBuilder      sb = new StringBuilder(new String(b, 0, n));

            while (found == false && n == b.length) {
                String  s = sb.toString();

                found = "-----BEGIN".equals(s);
                if (found == false) {
                    // Slides the window to the next '-' after position 0, since the marker starts
                    // with '-'. Example: window xx-----BEG gives p = 2. The eight bytes from p
                    // move to the front, two new bytes are read into positions 8 and 9, and length
                    // grows by 2.
                    p = s.indexOf('-', 1);

                    int     pos = b.length - p;
                    // With no '-' in the window, all ten bytes are discarded and a fresh ten are
                    // read into position 0.
                    if (p == -1) {
                        p   = b.length;
                        pos = 0;
                    } else {
                        for (int i = p; i < b.length; i++) {
                            b[i - p] = b[i];
                        }
                    }

                    length  += p;
                    n       -= p;
                    // n stays at ten only while each refill gets every requested byte. A short
                    // read ends the loop with found still false.
                    n       += readFully(in, b, pos, p);

                    sb.setLength(0);
                    sb.append(new String(b, 0, n));
                }
            }
        }

        // Always rewinds to the mark. If the marker was not found, or was already at the start,
        // the stream stays at its original position. FileUtil.skip is handed the count of bytes
        // before the marker.
        in.reset();
        if (found == true && length > 0) {
            FileUtil.skip(in, length);
        }
    }

    //___________________________________________________________________________
    //
    public static Certificate[] sort(Collection<? extends Certificate> certificates) {
        // Orders X.509 certificates into a chain, starting at the one whose subject issues no
        // other certificate and following issuer names upward. dnames maps a subject to its
        // certificate, issuers maps an issuer name to a certificate it signed, and roots holds
        // candidates for the start of the chain.
        Map<Principal, X509Certificate>  dnames  = new HashMap<Principal, X509Certificate>();
        Map<Principal, X509Certificate>  issuers = new HashMap<Principal, X509Certificate>();
        Set<Principal>  roots  = new HashSet<Principal>();

        for (Certificate cert: certificates) {
            if (cert instanceof X509Certificate) {
                X509Certificate x509cert = (X509Certificate)cert;
                Principal subjectDN = x509cert.getSubjectDN();
                dnames.put(subjectDN, x509cert);

                Principal issuerDN = x509cert.getIssuerDN();
                // signer is looked up after this certificate was stored, so a self-signed
                // certificate finds itself and is kept out of issuers.
                X509Certificate signer = dnames.get(issuerDN);

                if (!issuers.containsKey(subjectDN)) {
                    // not seen as an issuer so far: candidate start of the chain
                    roots.add(subjectDN);
                }

                if (signer != x509cert) {
                    issuers.put(issuerDN, x509cert);

                    // not self-signed: its issuer cannot start the chain
                    roots.remove(issuerDN);
                }
            }
        }

        if (roots.size() != 1) {
            throw new IllegalStateException();
        }

        List<Certificate> v = new ArrayList<Certificate>();

        Iterator<Principal> itRoots = roots.iterator();
        Principal dname = itRoots.next();
        // Walks from the start through issuer names, stopping when an issuer is not in the input
        // or the current certificate is self-signed. The example above yields L, I, R.
        while (dname != null) {
            X509Certificate cert = dnames.get(dname);
            dname = null;
            if (cert != null) {
                v.add(cert);

                Principal issuerDN = cert.getIssuerDN();
                if (dnames.get(issuerDN) != cert) {
                    dname = issuerDN;
                }
            }
        }

        return v.toArray(new Certificate[v.size()]);
    }
                
    //___________________________________________________________________________
    //
    private static Certificate[] loadCertificates(CertificateFactory cf, byte[] buf) {
        Certificate[]     rval = null;
        // Tries each cert path encoding the factory offers, in the factory's own order, until one
        // yields a non-empty path. A decoding failure just moves on to the next encoding, and null
        // means none worked.
        Iterator<String>    encodings = cf.getCertPathEncodings();

        while (rval == null && encodings.hasNext()) {
            String      encoding = encodings.next();

            try {
                CertPath            cp = cf.generateCertPath(new ByteArrayInputStream(buf), encoding);

                Collection<? extends Certificate> cps = cp.getCertificates();
                if (cps != null && cps.isEmpty() == false) {
                    // An IllegalStateException from sort is not a CertificateException, so it
                    // leaves this method.
                    rval = sort(cps);
                }
            } catch (CertificateException ignore) {
            }
        }

        return rval;
    }

    //___________________________________________________________________________
    //
    public static Certificate[] loadCertificates(InputStream in) throws CertificateException, IOException {
        // The probes below need mark and reset, so a stream without them is wrapped in a 2048-byte
        // buffered stream. From then on only the wrapper is read.
        if (in.markSupported() == false) {
            in = new BufferedInputStream(in, 2048);
        }

        // A stream that starts neither with a complete DER SEQUENCE nor with -----BEGIN is
        // advanced to the first marker, so any leading text before PEM data is dropped.
        if (isDerSequence(in) == false && isBase64(in) == false) {
            findBeginBase64(in);
        }

        // The rest of the stream is copied into total and the stream is reset. The factory below
        // then reads the same bytes, and total stays available for the fallback.
        in.mark(ENC_MAX_LENGTH);
        byte[]      total = readFully(in);
        in.reset();

        CertificateFactory  cf = CertificateFactory.getInstance("X.509");

        Certificate[]     rval;

        try {

            // A null result gives an empty array; otherwise the certificates come back in the
            // order produced by sort.
            Collection<? extends Certificate>   certificates = cf.generateCertificates(in);

            if (certificates != null) {
                rval = sort(certificates);
            } else {
                rval = new Certificate[0];
            }

        } catch (CertificateException e) {
            // When the factory cannot read individual certificates, the buffered bytes are tried
            // as a certificate path. The original exception is thrown only if that also fails.
            rval = loadCertificates(cf, total);
            if (rval == null) {
                throw e;
            }

        }

        return rval;
    }

    //___________________________________________________________________________
    //
    public static KeyStore tryToLoadKeyStore(String algType, File file, char[] pass) {
        // Returns null for any of the failures caught below rather than throwing, so callers can
        // probe several types. The file stream is closed in every case.
        FileInputStream fin = null;
        try {
            KeyStore    keystore = KeyStore.getInstance(algType);
            fin = new FileInputStream(file);
            keystore.load(fin, pass);

            return keystore;

        } catch (KeyStoreException ex) {
            /*
            KeyStoreException - if a KeyStore of the specified type cannot be 
            instantiated
             */
        } catch (IOException ex) {
            /*
            IOException - if there is an I/O or format problem with the keystore
            */
        } catch (NoSuchAlgorithmException ex) {
            /*
            NoSuchAlgorithmException - if the algorithm used to check the integrity 
            of the keystore cannot be found
            */
        } catch (CertificateException ex) {
            /*
            CertificateException - if any of the certificates in the keystore could not be loaded
            */
        } catch (UnsupportedOperationException ex) {
            /*
            UnsupportedOperationException - if the type loads only from a LoadStoreParameter (DKS)
            */
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ex) {
                    Logger.getLogger(CAUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }

        return null;
    }

    //___________________________________________________________________________
    //
    public static KeyStore tryToLoadKeyStore(File file, char[] pass) {
        // Tries every KeyStore type known to the installed providers against the same file and
        // password, preferred types first. The first type that loads wins, and null means none
        // did.
        Set<String>     types = Security.getAlgorithms("KeyStore");

        Iterator<String>    iterator = sortKeyStores(types).iterator();
        for (String currentType; iterator.hasNext(); ) {
            currentType = iterator.next();

            KeyStore    result = tryToLoadKeyStore(currentType, file, pass);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    //___________________________________________________________________________
    //
    private static List<String> sortKeyStores(Set<String> types) {
        // Types found in PRIME_TYPES go into a BitSet indexed by their position there, so
        // nextSetBit later emits them in PRIME_TYPES order whatever the set's order. Other types
        // follow in the set's iteration order. Example: {JKS, DKS, PKCS12} becomes PKCS12, JKS,
        // DKS.
        List<String>     sortedTypes = new ArrayList<String>(types.size());
        BitSet      bs = new BitSet();

        for (String currentType: types) {
            int     pos = PRIME_TYPES.indexOf(currentType);

            if (pos != -1) {
                bs.set(pos);
            } else {
                sortedTypes.add(currentType);
            }
        }

        List<String>     v = new ArrayList<String>(types.size() + 1);
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
            v.add(PRIME_TYPES.get(i));
        }
        
        // With no preferred type present, the list of other types is returned unchanged.
        if (!v.isEmpty()) {
            v.addAll(sortedTypes);
            sortedTypes = v;
        }

        return sortedTypes;
    }

    //___________________________________________________________________________
    //
    public static void exportCP2PKCS7(X509Certificate[] x509Certificates, File file) {
        FileOutputStream    fout = null;
        boolean             done = false;
        try {
            CertPath certPath = createCertPath(x509Certificates);
            if (certPath == null) {
                // A null path from createCertPath is reported as an encoding error, which the
                // handler below rethrows as IllegalStateException.
                throw new CertificateEncodingException("certificate path could not be created");
            }

            fout = new FileOutputStream(file);
            // Writes PEM-style armour around the Base64 encoding of the PKCS7 path; failures are
            // logged and rethrown unchecked, and an incomplete file is removed.
            fout.write("-----BEGIN PKCS #7 SIGNED DATA-----\n".getBytes());

            // The body uses the same MIME Base64 layout as saveCP2PKCS7.
            byte[]      b   = certPath.getEncoded("PKCS7");

            fout.write(Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encode(b));

            fout.write("\n-----END PKCS #7 SIGNED DATA-----\n".getBytes());
            fout.flush();
            fout.close();
            done = true;

        } catch (CertificateEncodingException ex) {
            Logger.getLogger(CAUtil.class.getName()).log(Level.SEVERE, null, ex);
            throw new IllegalStateException(ex);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(CAUtil.class.getName()).log(Level.SEVERE, null, ex);
            throw new UncheckedIOException(ex);
        } catch (IOException ex) {
            Logger.getLogger(CAUtil.class.getName()).log(Level.SEVERE, null, ex);
            throw new UncheckedIOException(ex);
        } finally {
            // On success the stream is already closed, and closing it again here covers the
            // failure paths. The file is deleted only if it was opened, because fout stays null
            // when opening fails.
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ex) {
                    Logger.getLogger(CAUtil.class.getName()).log(Level.SEVERE, null, ex);
                }
                if (!done) {
                    file.delete();
                }
            }
        }
    }
    
    //___________________________________________________________________________
    //
    public static CertPath toCertPath(X509Certificate[] certChain)
            throws CertificateException {
        // Unlike createCertPath, a factory failure propagates to the caller instead of yielding
        // null.
        CertificateFactory cFactory = CertificateFactory.getInstance("X.509");
        return cFactory.generateCertPath(java.util.Arrays.asList(certChain));
    }

    //___________________________________________________________________________
    //
    public static KeyStore loadKeyStore(InputStream inKeyStore) {
        // A null password loads the JKS store without checking its integrity.
        return loadKeyStore(inKeyStore, null);
    }
    
    //___________________________________________________________________________
    //
    public static KeyStore loadKeyStore(InputStream inKeyStore, char[] pass) {
        try {
            // Always uses JKS. Any failure is logged and null is returned, so callers must check
            // for null. The stream is not closed here and stays with the caller.
            KeyStore keystore = KeyStore.getInstance("JKS");
            keystore.load(inKeyStore, pass);
            return keystore;

        } catch (CertificateException ex) {
            Logger.getLogger(CAUtil.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(CAUtil.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchAlgorithmException ex) {
            Logger.getLogger(CAUtil.class.getName()).log(Level.SEVERE, null, ex);
        } catch (KeyStoreException ex) {
            Logger.getLogger(CAUtil.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }
    
    //___________________________________________________________________________
    //
    public static Set<Certificate> getCertificates(KeyStore keyStore) {
        // A null key store yields null, not an empty set. Trusted certificate entries are
        // collected along with the certificate of each key entry that has one, and duplicates
        // collapse in the set. A KeyStoreException stops the scan and returns whatever was
        // gathered so far.
        Set<Certificate> result = null;
        if (keyStore != null) {
            result = new HashSet<Certificate>();
            try {
                Enumeration<String> enumeration = keyStore.aliases();
                while (enumeration.hasMoreElements()) {
                    String alias = enumeration.nextElement();
                    if (keyStore.isCertificateEntry(alias)) {
                        result.add(keyStore.getCertificate(alias));
                    } else if (keyStore.isKeyEntry(alias)) {
                        java.security.cert.Certificate cert = keyStore.getCertificate(alias);
                        if (cert != null) {
                            result.add(cert);
                        }
                    }
                }
            } catch (KeyStoreException ex) {
            }
        }
        return result;
    }

    //___________________________________________________________________________
    //
    public static X509Certificate[] toX509CertArray(java.security.cert.Certificate[] array) {
        X509Certificate[] newCertArray;
        // Casts each element, so a non-X.509 entry throws ClassCastException. A null input gives
        // an empty array, and otherwise the new array keeps the input order.
        if (array != null) {
            newCertArray = new X509Certificate[array.length];
            for (int i = 0; i < array.length; i++) {
                newCertArray[i] = (X509Certificate) array[i];
            }
        } else {
            newCertArray = new X509Certificate[0];
        }
        return newCertArray;
    }
    
}
