/*
 * Builds a throwaway PKI in a temporary folder by running the JDK's keytool as a child process
 * against one PKCS12 store. It makes an RSA CA, an RSA user key whose request the CA signs and, on
 * request, an expired certificate for the same user key and an EC key with a nonRepudiation-only
 * certificate. Keys are read back from the store and certificates from the files keytool exports.
 * The with methods reuse user.csr and the ca alias, so they work only after the constructor has
 * run, which their chaining from a new instance ensures.
 */
package so.kernel.core.notary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Keys and certificates made for a test with the JDK's keytool, in a PKCS12 store: a CA and a
 * user certificate it signed (DER file), the CA certificate also as a PEM file.
 */
public final class TestPki {

    public static final char[] PASS = "changeit".toCharArray();

    public final File dir;
    public final File store;
    public final PrivateKey userKey;
    public final X509Certificate ca;
    public final X509Certificate user;
    /**
     * These three stay null until the matching with method is called.
     */
    public X509Certificate expiredUser;
    public PrivateKey ecKey;
    public X509Certificate ecUser;

    public TestPki(Path tmp) throws Exception {
        dir = tmp.toFile();
        store = new File(dir, "ks.p12");
        // "bc:c" adds a critical basic constraints extension, marking this key's certificate as a
        // CA.
        genkey("ca", "CN=Test CA", "-ext", "bc:c");
        genkey("user", "CN=Test User");
        keytool("-certreq", "-alias", "user", "-file", file("user.csr"));
        // The CA signs the user's request; user.der holds the resulting certificate, valid for 365
        // days.
        keytool("-gencert", "-alias", "ca", "-infile", file("user.csr"), "-outfile", file("user.der"), "-validity", "365");
        keytool("-exportcert", "-alias", "ca", "-rfc", "-file", file("ca.pem"));
        userKey = key("user");
        ca = read("ca.pem");
        user = read("user.der");
    }

    /** A certificate of the user key that expired. */
    public TestPki withExpiredCertificate() throws Exception {
        keytool("-gencert", "-alias", "ca", "-infile", file("user.csr"), "-outfile", file("expired-user.der"),
                "-startdate", "-2y", "-validity", "30");
        expiredUser = read("expired-user.der");
        return this;
    }

    /** An EC key whose certificate from the CA allows nonRepudiation only, as a critical key usage. */
    public TestPki withNonRepudiationCertificate() throws Exception {
        keytool("-genkeypair", "-alias", "ec", "-keyalg", "EC", "-dname", "CN=Test Notary", "-validity", "3650");
        keytool("-certreq", "-alias", "ec", "-file", file("ec.csr"));
        // KU:c makes the key usage critical and limits it to nonRepudiation. No -validity is
        // given, so keytool's default applies.
        keytool("-gencert", "-alias", "ca", "-infile", file("ec.csr"), "-outfile", file("ec.der"), "-ext", "KU:c=nonRepudiation");
        ecKey = key("ec");
        ecUser = read("ec.der");
        return this;
    }

    public File get(String name) {
        return new File(dir, name);
    }

    private String file(String name) {
        return get(name).getPath();
    }

    /**
     * Each call reloads the whole store from disk, so it sees every key written by earlier keytool
     * runs.
     */
    private PrivateKey key(String alias) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, PASS);
        }
        // KeyStore.getKey returns null for an unknown alias.
        return (PrivateKey) ks.getKey(alias, PASS);
    }

    private X509Certificate read(String name) throws Exception {
        try (InputStream in = new FileInputStream(get(name))) {
            // CertificateFactory reads both the PEM CA file and the DER user files.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private void genkey(String alias, String dname, String... more) throws Exception {
        // Keys are 2048-bit RSA, valid for 3650 days. Extra arguments are appended after the fixed
        // ones, which is how the CA gets its extension.
        List<String> args = new ArrayList<String>(Arrays.asList("-genkeypair", "-alias", alias, "-keyalg", "RSA",
                "-keysize", "2048", "-dname", dname, "-validity", "3650"));
        args.addAll(Arrays.asList(more));
        keytool(args.toArray(new String[0]));
    }

    private void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(Arrays.asList(args));
        // Every call gets the same store, type and password, so all steps share ks.p12.
        cmd.addAll(Arrays.asList("-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASS)));
        File log = new File(dir, "keytool.log");
        // Output from every run is appended to keytool.log, and a nonzero exit puts the whole log
        // and command into the exception.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + cmd + "\n" + Files.readString(log.toPath()));
        }
    }
}
