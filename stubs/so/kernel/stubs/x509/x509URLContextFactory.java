/*
 * Stand-in for the certificate validation service behind the JNDI "x509:" URL scheme, which is not
 * part of the kernel. SignatureService looks up "x509:/validate/<policy>" with the certificate chain
 * (environment key so.param.cert) and the signing date (so.param.date); this stand-in validates the
 * chain at that date with the JDK's PKIX CertPathValidator against the trust anchors it is given,
 * without revocation checks, and answers the CertPathValidatorResult or the
 * CertPathValidatorException. Found through java.naming.factory.url.pkgs=so.kernel.stubs.
 */
package so.kernel.stubs.x509;

import java.lang.reflect.Proxy;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.ObjectFactory;

public class x509URLContextFactory implements ObjectFactory {

    private static final String VALIDATE = "x509:/validate/";

    private static volatile Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();

    /** The certificates the validation service trusts from now on (replacing earlier ones). */
    public static void setTrustedCertificates(X509Certificate... certs) {
        Set<TrustAnchor> set = new HashSet<TrustAnchor>();
        for (X509Certificate c : certs) {
            set.add(new TrustAnchor(c, null));
        }
        anchors = set;
    }

    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> env) throws Exception {
        final Hashtable<?, ?> environment = env == null ? new Hashtable<Object, Object>() : (Hashtable<?, ?>) env.clone();
        if (obj instanceof String) {
            return lookup((String) obj, environment);
        }
        return Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[]{Context.class}, (proxy, m, args) -> {
            switch (m.getName()) {
                case "lookup":
                    return lookup(String.valueOf(args[0]), environment);
                case "getEnvironment":
                    return environment;
                case "close":
                    return null;
                case "toString":
                    return "x509 validation context";
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    throw new OperationNotSupportedException(m.getName());
            }
        });
    }

    private static Object lookup(String name, Hashtable<?, ?> env) throws NameNotFoundException {
        if (!name.startsWith(VALIDATE)) {
            throw new NameNotFoundException(name);
        }
        try {
            Set<TrustAnchor> trusted = anchors;
            if (trusted.isEmpty()) {
                return new CertPathValidatorException("No trust anchors");
            }
            List<X509Certificate> path = order((X509Certificate[]) env.get("so.param.cert"));
            for (TrustAnchor a : trusted) {
                path.remove(a.getTrustedCert());
            }
            PKIXParameters params = new PKIXParameters(trusted);
            params.setRevocationEnabled(false);
            params.setDate((Date) env.get("so.param.date"));
            return CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(path), params);
        } catch (CertPathValidatorException e) {
            return e;
        } catch (Exception e) {
            return new CertPathValidatorException(e);
        }
    }

    /** End entity first, then each certificate's issuer found in the chain. */
    private static List<X509Certificate> order(X509Certificate[] chain) {
        List<X509Certificate> rest = new ArrayList<X509Certificate>(Arrays.asList(chain));
        List<X509Certificate> path = new ArrayList<X509Certificate>();
        X509Certificate next = null;
        for (X509Certificate c : rest) {
            boolean issuesOther = false;
            for (X509Certificate o : rest) {
                issuesOther |= o != c && o.getIssuerX500Principal().equals(c.getSubjectX500Principal());
            }
            if (!issuesOther) {
                next = c;
            }
        }
        while (next != null) {
            path.add(next);
            rest.remove(next);
            X509Certificate issuer = null;
            for (X509Certificate o : rest) {
                if (o.getSubjectX500Principal().equals(next.getIssuerX500Principal())) {
                    issuer = o;
                }
            }
            next = issuer;
        }
        return path;
    }
}
