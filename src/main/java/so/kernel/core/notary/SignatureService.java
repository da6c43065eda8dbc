/*
 * Signs a DataSet and later checks it against the stored signature record. The signature document
 * picks which data elements are walked. Each element is written as bytes into streams that feed
 * java.security.Signature objects: one main entry, plus one entry for each plugin that a signature
 * node names. The public static sign and verify methods build an instance that holds the key, the
 * certificate, the chain and the record. The record type then selects one of three signing
 * procedures. After the walk, a post-update step signs or checks the plugin entries and appends
 * their ids, versions and status bytes to the main stream. Only then is the main signature
 * produced or checked. While the walk runs, thread context values record whether signing or
 * verifying is underway. Each plugin result is wrapped in a state object that follows partial-info
 * listeners and can be saved to and loaded from desktop streams.
 */
package so.kernel.core.notary;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import so.cpe.CPEManager;
import so.kernel.core.Data;
import so.kernel.core.DataSet;
import so.kernel.core.Document;
import so.kernel.core.notary.SignatureRecord3.PluginSign;
import so.kernel.core.notary.dom.SignDocument;
import so.kernel.core.notary.plugin.Plugin;
import so.kernel.core.notary.plugin.PluginParameterSpec;
import so.kernel.core.notary.plugin.PluginParameters;
import so.kernel.core.notary.plugin.PluginPartialInfo;
import so.kernel.core.persistence.DesktopInputStream;
import so.kernel.core.persistence.DesktopObject;
import so.kernel.core.persistence.DesktopOutputStream;
import so.kernel.core.xml.ArrayFormat;
import so.util.ArrayUtil;
import so.util.Context;
import so.util.concurrent.AbstractProxyFuture;
import so.util.concurrent.AbstractValueFuture;
import so.util.concurrent.ValueFuture;
import so.util.io.NilOuputStream;

/**
 * Class responsible for digital signature creating and verifying.
 */
public class SignatureService {
	/**
	 * Thread context key under which sign and verify store a ProcessType for the duration of the
	 * element walk; it is public so plugin code reached during the walk can read it.
	 */
	public static final String CTX_SIGNATURE_PROCESS_TYPE = "Sign:ProcessType"; //NOI18N
	/**
	 * Read once from a system property. When true, signing keeps the serialized main content in
	 * the record and each plugin's content in its PluginSign, and procedure 2 reports differences
	 * between the DOM and the tree walker.
	 */
	private static final boolean DEBUG = Boolean.getBoolean("so.kernel.core.notary.debug"); //NOI18N
	/**
	 * Context key for a map from plugin id to plugin version. Signing clears it, so
	 * getPluginContent asks each plugin whether content is partial; when a map is present, the
	 * node's stored partial flag and the mapped version are used instead.
	 */
	private static final String CTX_PLUGINS_VERSION = "Sign:PluginsVersion"; //NOI18N
	/**
	 * Signature algorithm.
	 */
	private final String sngAlg;
	/**
	 * Private key (private part of certificate)
	 */
	private final PrivateKey prKey;
	/**
	 * Certificate
	 */
	private final X509Certificate cert;
	/**
	 * Certificate path stored in the record at signing and used for the key-usage check; it is
	 * null in the verifying instance, where the record's own chain is used instead.
	 */
	private final CertPath chain;
	/**
	 * Signature Record
	 */
	private SignatureRecord signRec;

	/**
	 * Create SignatureService for signing
	 */
	private SignatureService(PrivateKey prKey, X509Certificate cert, CertPath chain) throws NoSuchAlgorithmException {
		this.prKey = prKey;
		this.cert = cert;
		this.chain = chain;
		// signRec stays null on this path, so updateSng picks the plugin-capable procedure with
		// version 6, and checkWrong treats the null record like a SignatureRecord2.
		sngAlg = getDefaultAlgorithm(prKey);
	}

	/**
	 * Create SignatureService for verifying
	 */
	private SignatureService(X509Certificate cert, SignatureRecord signRec) throws NoSuchAlgorithmException {
		// The verifying instance has no private key and no chain of its own; checkKUCertificate
		// takes the chain from the record when the record is a SignatureRecord2.
		this.prKey = null;
		this.chain = null;
		this.cert = cert;
		this.signRec = signRec;
		// Uses the algorithm stored in the record when there is one, so a signature made with
		// SHA256withRSA is checked with the same algorithm rather than the certificate default.
		sngAlg = getAlgorith(cert, signRec);
	}

	/**
	 * Returns default signature algorithm using private key. Currently DSA and
	 * RSA supported.
	 *
	 * @param prKey private key
	 * @return default signature algorithm using private key
	 * @throws NoSuchAlgorithmException if algorithm can't be determined
	 */
	private String getDefaultAlgorithm(PrivateKey prKey) throws NoSuchAlgorithmException {
		String algorithm = prKey.getAlgorithm();
		String rval;
		// The instanceof test and the case-insensitive name test are alternatives, so a provider
		// key that only reports "DSA" as its algorithm name still maps to SHA1withDSA.
		if (prKey instanceof DSAPrivateKey || "DSA".equalsIgnoreCase(algorithm)) {//NOI18N
			rval = "SHA1withDSA"; //NOI18N
		} else if (prKey instanceof RSAPrivateKey || "RSA".equalsIgnoreCase(algorithm)) {//NOI18N
			// RSA private keys sign with SHA-256, while the certificate-based default below uses
			// MD5 for RSA; records produced by sign store the algorithm actually used, so that
			// default only matters for records that lack it.
			rval = "SHA256withRSA"; //NOI18N
		} else {
			// For key types other than DSA and RSA, the installed providers are probed for any
			// signature algorithm that accepts this key.
			String alg = tryToFindSuitableAlgorithm(prKey);
			if (alg != null) {
				rval = alg;
			} else {
				throw new NoSuchAlgorithmException("Unsupported singature algorithm!"); //NOI18N
			}
		}
		return rval;
	}

	/**
	 * Returns suitable signature algorithm using private key.
	 *
	 * @param prKey the private key
	 * @return the algorithm or <code>null</code>
	 */
	private String tryToFindSuitableAlgorithm(PrivateKey prKey) {
		// The key's own algorithm name is tried first, in case it is itself a signature algorithm
		// name. After that, every installed signature algorithm is tried, and the first whose
		// initSign accepts the key wins. The returned set has no specified order, so when several
		// algorithms accept the key, which one is chosen is not fixed.
		Set<String> algorithms = Security.getAlgorithms("Signature"); //NOI18N
		if (algorithms.contains(prKey.getAlgorithm())) {
			String algorithm = prKey.getAlgorithm();
			try {
				Signature signature = Signature.getInstance(algorithm);
				if (signature != null) {
					signature.initSign(prKey);
					return algorithm;
				}
			} catch (Exception ex) {
				//ignore
			}
		}
		for (String algorithm : algorithms) {
			try {
				Signature signature = Signature.getInstance(algorithm);
				if (signature != null) {
					signature.initSign(prKey);
					return algorithm;
				}
			} catch (Exception ex) {
				//ignore
			}
		}
		// Returns null when no installed algorithm accepts the key; getDefaultAlgorithm turns that
		// into a NoSuchAlgorithmException.
		return null;
	}

	/**
	 * Returns default signature algorithm using public key (from certificate).
	 * Currently DSA and RSA supported.
	 *
	 * @param cert certificate
	 * @return default signature algorithm using public key
	 * @throws NoSuchAlgorithmException if algorithm can't be determined
	 */
	private String getDefaultAlgorithm(X509Certificate cert) throws NoSuchAlgorithmException {
		PublicKey pbKey = cert.getPublicKey();
		String algorithm = pbKey.getAlgorithm();
		String rval;
		if (pbKey instanceof DSAPublicKey || "DSA".equalsIgnoreCase(algorithm)) {//NOI18N
			rval = "SHA1withDSA"; //NOI18N
		} else if (pbKey instanceof RSAPublicKey || "RSA".equalsIgnoreCase(algorithm)) {//NOI18N
			// The RSA default here is MD5withRSA, not the SHA256withRSA used for private keys. It
			// applies only through getAlgorith, when a record carries no algorithm.
			rval = "MD5withRSA"; //NOI18N
		} else {
			String alg = tryToFindSuitableAlgorithm(cert);
			if (alg != null) {
				rval = alg;
			} else {
				throw new NoSuchAlgorithmException("Unsupported singature algorithm!"); //NOI18N
			}
		}
		return rval;
	}

	/**
	 * Returns suitable signature algorithm using public key.
	 *
	 * @param cert the certificate
	 * @return the algorithm or <code>null</code>
	 */
	private String tryToFindSuitableAlgorithm(X509Certificate cert) {
		// Same probing order as the private-key variant, but with initVerify(Certificate). Per the
		// JDK API, that call rejects a certificate whose critical key-usage extension excludes
		// digital signatures, so such a certificate makes every candidate fail here.
		Set<String> algorithms = Security.getAlgorithms("Signature"); //NOI18N
		if (algorithms.contains(cert.getPublicKey().getAlgorithm())) {
			String algorithm = cert.getPublicKey().getAlgorithm();
			try {
				Signature signature = Signature.getInstance(algorithm);
				if (signature != null) {
					signature.initVerify(cert);
					return algorithm;
				}
			} catch (Exception ex) {
				//ignore
			}
		}
		for (String algorithm : algorithms) {
			try {
				Signature signature = Signature.getInstance(algorithm);
				if (signature != null) {
					signature.initVerify(cert);
					return algorithm;
				}
			} catch (Exception ex) {
				//ignore
			}
		}
		return null;
	}

	/**
	 * Only a SignatureRecord2, or any subtype of it, can carry signAlg. Any other record type, or
	 * a null signAlg, falls back to the public-key default.
	 */
	private String getAlgorith(X509Certificate cert, SignatureRecord record) throws NoSuchAlgorithmException {
		if (record instanceof SignatureRecord2) {
			SignatureRecord2 sr2 = (SignatureRecord2) record;
			if (sr2.signAlg != null) {
				return sr2.signAlg;
			}
		}
		return getDefaultAlgorithm(cert);
	}

	/**
	 * When signing, a Signature object registered in the thread context under the Signature class
	 * name and the algorithm is reused, but only if its algorithm matches sngAlg ignoring case.
	 * Otherwise, and always when verifying, a new instance is created. Each call initializes the
	 * object again, so every entry gets its own ready Signature.
	 */
	private Signature createSignature(boolean sign) throws NoSuchAlgorithmException, InvalidKeyException {
		Signature signature = null;
		if (sign) {
			final Context ctx = Context.getThreadContext();
			Object obj = ctx.getCodeValue(Signature.class.getName(), sngAlg);
			if (obj instanceof Signature) {
				signature = (Signature) obj;
			}
		}
		if (signature == null || !sngAlg.equalsIgnoreCase(signature.getAlgorithm())) {
			signature = Signature.getInstance(sngAlg);
		}
		// The timestamp is only used when verifying. For a SignatureRecord2 it is the record's
		// signing date, so key usage is judged as of signing time; for other records it is the
		// current time.
		Date timestamp = new Date();
		if (signRec instanceof SignatureRecord2) {
			timestamp = ((SignatureRecord2) signRec).getDate();
		}
		if (sign) {
			signature.initSign(prKey);
		} else {
			// CPEManager decides whether the certificate may sign documents at that date. STANDARD
			// uses initVerify(cert), which keeps the JDK's own key-usage check. A null or FAIL
			// result throws. Any other result verifies with the bare public key, which skips the
			// certificate's key-usage extension.
			CPEManager.ResultType rt = checkKUCertificate(timestamp);
			if (rt == CPEManager.ResultType.STANDARD) {
				signature.initVerify(cert);
			} else if (rt == null || rt == CPEManager.ResultType.FAIL) {
				throw new InvalidKeyException("Wrong key usage."); //NOI18N
			} else {
				signature.initVerify(cert.getPublicKey());
			}
		}
		return signature;
	}

	/**
	 * For a SignatureRecord2 the path comes from the record; otherwise it is the instance chain,
	 * which is null in a verifying instance.
	 */
	private CPEManager.ResultType checkKUCertificate(Date timestamp) {
		CPEManager instance = CPEManager.getInstance();
		CertPath certPath = chain;
		if (signRec instanceof SignatureRecord2) {
			certPath = ((SignatureRecord2) signRec).chain;
		}
		return instance.canSignDocument(cert, certPath, timestamp);
	}

	/**
	 * Runs the task through the thread context's mark call, together with the context keys the
	 * task writes. The four declared checked exceptions are rethrown unchanged. Any other
	 * exception, runtime exceptions included, is logged at SEVERE and wrapped in an IOException.
	 */
	private <V> V callTask(Callable<V> task, String... keys) throws NoSuchAlgorithmException, InvalidKeyException, IOException, SignatureException {
		try {
			Context ctx = Context.getThreadContext();
			return ctx.mark(task, keys);
		} catch (NoSuchAlgorithmException ex) {
			throw ex;
		} catch (InvalidKeyException ex) {
			throw ex;
		} catch (IOException ex) {
			throw ex;
		} catch (SignatureException ex) {
			throw ex;
		} catch (Exception ex) {
			Logger.getLogger(SignatureService.class.getName()).log(Level.SEVERE, null, ex);
			throw new IOException(ex);
		}
	}

	/**
	 * After the initialization of algorithm sign document with private key and
	 * creates signature record.
	 *
	 * @param doc DataSet to sign
	 * @param signDoc signature document
	 * @param userId user identifier
	 * @return signature record
	 * @throws NoSuchAlgorithmException if proper algorithm can't be initialized
	 * @throws InvalidKeyException if private key is invalid
	 * @throws SignatureException if signing error occurs
	 * @throws IOException if IOError occurs
	 */
	private SignatureRecord sign(final DataSet doc, final SignDocument signDoc, final int userId) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException, IOException {
		// The null check runs before any thread context value is touched.
		if (doc == null) {
			throw new NullPointerException("Cannot sign null document."); //NOI18N
		}
		final Context ctx = Context.getThreadContext();
		Callable<SignatureRecord> task = new Callable<SignatureRecord>() {

			public SignatureRecord call() throws NoSuchAlgorithmException, InvalidKeyException, IOException, SignatureException {
				// Resets the context before the walk. The plugin-support flag is cleared, a fresh
				// empty set is registered for plugin ids, and the plugin version map is cleared so
				// plugins decide partial content themselves. The process type is set to SIGN.
				ctx.set("NeetPluginSupport", null); //NOI18N

				final Set<String> pluginIds = new HashSet<String>();
				ctx.set("NeetPlugins", pluginIds); //NOI18N
				ctx.set(CTX_PLUGINS_VERSION, null);
				ctx.set(CTX_SIGNATURE_PROCESS_TYPE, ProcessType.SIGN);

				// The signature document must be a SignDocumentImpl. The customized result for
				// this document is both what gets walked and what the record stores.
				SignDocumentImpl cust = ((SignDocumentImpl) signDoc).customize(doc);
				// The main entry keeps a copy of its bytes only in DEBUG mode, for storage in the
				// record.
				SignatureEntries entries = new SignatureEntries(DEBUG, true);

				// The walk must finish before the main entry is signed. SignPostUpdating signs
				// each plugin entry and appends its id, its version and a 0 byte to the main
				// stream, so the main signature also covers which plugins signed.
				List<PluginSign> pluginSigns = updateSng(entries, doc, cust, new SignPostUpdating());
				SignatureEntry entry = entries.get();
				byte[] bSign = entry.sign();
				SignatureRecord3 retval = new SignatureRecord3(cust, cert, userId, chain, new Date(), pluginSigns);
				// A second Signature object, separate from the main entry's, signs the record's
				// soSignDocList bytes. verify checks these first, through sdSign.
				Signature signature = createSignature(true);
				if (DEBUG) {
					retval.serialize = entry.getContent();
				}
				signature.update(retval.soSignDocList);
				retval.sdSign = signature.sign();
				// Stores the algorithm actually used so that getAlgorith picks it up when the
				// record is verified.
				retval.signAlg = signature.getAlgorithm();
				retval.sign = bSign;
				return retval;
			}
		};
		// The keys listed are exactly the four context values the task sets.
		return callTask(task, "NeetPluginSupport", "NeetPlugins", //NOI18N
				CTX_PLUGINS_VERSION, CTX_SIGNATURE_PROCESS_TYPE);
	}

	/**
	 * After initialization of algorithm, verifies document with public key.
	 *
	 * @param doc DataSet to verify
	 * @return DocVerifyState
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws SignatureException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private DocVerifyState verify(DataSet doc) throws IOException, ClassNotFoundException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
		if (doc == null) {
			throw new NullPointerException("Cannot verify null document."); //NOI18N
		}
		// Verification always walks the signature document stored in the record, not one supplied
		// by the caller.
		final SignDocumentImpl walkList = (SignDocumentImpl) signRec.getSignDocument();
		// Records without sdSign skip the signature-document check. When that check fails, FAIL is
		// returned before any data is walked.
		if (signRec.sdSign != null) {
			Signature signature = createSignature(false);
			signature.update(signRec.soSignDocList);
			if (!signature.verify(signRec.sdSign)) {
				return new DocVerifyState(DocVerifyState.State.FAIL);
			}
		}
		final Context ctx = Context.getThreadContext();
		// The main entry buffers its bytes only when the record holds serialized content from a
		// DEBUG signing, because checkWrong needs both copies.
		final SignatureEntries entries = new SignatureEntries(signRec.serialize != null, false);
		Callable<List<DocPluginVerifyState>> task = new Callable<List<DocPluginVerifyState>>() {

			public List<DocPluginVerifyState> call() throws IOException, SignatureException, NoSuchAlgorithmException, InvalidKeyException {
				ctx.set(CTX_SIGNATURE_PROCESS_TYPE, ProcessType.VERIFY);
				return updateSng(entries, doc, walkList, new VerifyPostUpdating());
			}
		};
		// VerifyPostUpdating has already written each signed plugin's id, version and status byte
		// into the main stream, in the same sorted order used at signing.
		List<DocPluginVerifyState> pluginVerfyStates = callTask(task, CTX_SIGNATURE_PROCESS_TYPE);
		SignatureEntry mainEntry = entries.get();
		// checkWrong only logs differences and never affects the result.
		checkWrong(signRec.serialize, mainEntry.getContent(), doc, walkList);
		// A plugin whose signature failed wrote 1 where signing wrote 0, so any FAIL or
		// PARTIAL_FAIL plugin state also makes this main check fail and the whole result FAIL.
		if (!mainEntry.verify(signRec.sign)) {
			return new DocVerifyState(DocVerifyState.State.FAIL);
		}
		return new DocVerifyState(getDocState(pluginVerfyStates), pluginVerfyStates);
	}

	/**
	 * For example, plugin states [OK, MISSING_PLUGIN, PARTIAL_OK] give PARTIAL. An empty list, or
	 * one that only has missing states, gives OK.
	 */
	private DocVerifyState.State getDocState(List<DocPluginVerifyState> pluginVerfyStates) {
		for (DocPluginVerifyState pluginVerfyState : pluginVerfyStates) {
			DocPluginVerifyState.State pstate = pluginVerfyState.getState();
			if (pstate == DocPluginVerifyState.State.PARTIAL_OK) {
				return DocVerifyState.State.PARTIAL;
			}
		}
		return DocVerifyState.State.OK;
	}

	/**
	 * A null record (signing) or a SignatureRecordPlugin gets procedure 3, with version 6 or the
	 * record's version. A SignatureRecord2 gets procedure 2, and anything else gets procedure 1.
	 * The SignatureRecordPlugin test comes first, so a record matching both types uses procedure
	 * 3.
	 */
	private <T> T updateSng(SignatureEntries entries, DataSet doc, SignDocumentImpl signDoc, PostUpdating<T> postUpdating) throws IOException,
			SignatureException, NoSuchAlgorithmException, InvalidKeyException {
		SigningProcedure signing;
		if (signRec instanceof SignatureRecordPlugin || signRec == null) {
			SignatureRecordPlugin record3 = (SignatureRecordPlugin) signRec;
			int version = record3 == null ? 6 : record3.getVersion();
			signing = new SigningProcedureImpl3(version);
		} else if (signRec instanceof SignatureRecord2) {
			SignatureRecord2 record2 = (SignatureRecord2) signRec;
			int version = record2.getVersion();
			signing = new SigningProcedureImpl2(version);
		} else {
			signing = new SigningProcedureImpl1();
		}
		return updateSngImpl(signing, entries, doc, signDoc, postUpdating);
	}

	/**
	 * The node for each supported element is looked up from the signature document at the
	 * enumeration's current position. An element whose node names a plugin goes to that plugin's
	 * entry. If that plugin is not installed, the element is skipped and its content reaches no
	 * signature at all. Every other element goes to the main entry.
	 */
	private <T> T updateSngImpl(SigningProcedure signing, SignatureEntries entries, DataSet doc, SignDocumentImpl signDoc, PostUpdating<T> postUpdating)
			throws IOException, SignatureException, NoSuchAlgorithmException, InvalidKeyException {
		Enumeration<Data> _enum = signing.elements(doc, signDoc);
		while (_enum.hasMoreElements()) {
			Object o = _enum.nextElement();
			if (signing.isSuport(o)) {
				SignNodeBase node = signDoc.getNode(_enum);
				SignatureEntry entry = null;
				String pluginId;
				if (node != null && (pluginId = node.getPluginId()) != null) {
					entry = entries.get(pluginId);
					if (entry == null) {
						continue;
					}
				} else {
					entry = entries.get();
				}
				signing.write(o, node, entry);
			}
		}
		// The post-update step must run before close, because it still signs or verifies the
		// plugin entries and writes the plugin trailer into the main stream. close then flushes
		// and closes the streams before the caller finishes the main signature.
		T rval = postUpdating.update(entries);
		signing.close(entries);
		// The difference report is only logged at FINE and has no effect on the outcome.
		String problems = signing.getProblems(signDoc, _enum);
		if (problems != null) {
			Logger.getLogger(SignatureService.class.getName()).log(Level.FINE, "The difference between with DOM and Treewalker has been found!"); //NOI18N
			Logger.getLogger(SignatureService.class.getName()).log(Level.FINE, "{0}", problems); //NOI18N
		}
		return rval;
	}

	/**
	 * Creates {@code SignDocument}
	 *
	 * @return a new signature document
	 */
	public static SignDocument createSignDocument() {
		// The signing and verifying paths cast to SignDocumentImpl, so any SignDocument passed to
		// them needs to be of that class, as the one returned here is.
		return new SignDocumentImpl();
	}

	/**
	 * Creates a signature record signing whole document (each data element) with
	 * private key.
	 *
	 * @param prKey the private key
	 * @param doc DataSet to sign
	 * @return signature record
	 * @throws NoSuchAlgorithmException if proper algorithm can't be initialized
	 * @throws InvalidKeyException if private key is invalid
	 * @throws SignatureException if signing error occurs
	 * @throws IOException if IOError occurs
	 */
	public static SignatureRecord sign(PrivateKey prKey, Document doc) throws NoSuchAlgorithmException, InvalidKeyException, IOException, SignatureException {
		SignDocumentImpl signDoc = (SignDocumentImpl) createSignDocument();
		// Including every node from the root means every data element of the document is signed
		// into the main entry.
		signDoc.getRootNode().includeAll();
		// With no chain, the record gets no certificate and no path, and the user id is 0.
		return sign(prKey, doc, signDoc, null, 0);
	}

	/**
	 * Creates a signature record signing document with private key and signature
	 * document.
	 *
	 * @param prKey the private key
	 * @param doc DataSet to sign
	 * @param signDoc signature document
	 * @param chain certificate chain's
	 * @param userId user identifier
	 * @return signature record
	 * @throws NoSuchAlgorithmException if proper algorithm can't be initialized
	 * @throws InvalidKeyException if private key is invalid
	 * @throws SignatureException if signing error occurs
	 * @throws IOException if IOError occurs
	 */
	public static SignatureRecord sign(PrivateKey prKey, DataSet doc, SignDocument signDoc, X509Certificate[] chain, int userId) throws NoSuchAlgorithmException, InvalidKeyException, IOException, SignatureException {
		X509Certificate cert = null;
		CertPath certPath = null;
		// With several certificates, CAUtil.sort orders them and element 0 of the sorted array
		// becomes the signing certificate. A single certificate is used as it is, and a null or
		// empty array leaves both the certificate and the path null.
		if (chain != null && chain.length > 1) {
			Certificate[] certs = CAUtil.sort(Arrays.asList(chain));
			X509Certificate[] x509Certificates = new X509Certificate[certs.length];
			for (int i = 0; i < certs.length; i++) {
				// The copy is needed because sort returns Certificate[] while createCertPath is
				// given X509Certificate[].
				x509Certificates[i] = (X509Certificate) certs[i];
			}
			cert = x509Certificates[0];
			certPath = CAUtil.createCertPath(x509Certificates);
		} else if (chain != null && chain.length == 1) {
			cert = chain[0];
			certPath = CAUtil.createCertPath(chain);
		}
		SignatureService service = new SignatureService(prKey, cert, certPath);
		return service.sign(doc, signDoc, userId);
	}

	/**
	 * After initialization of algorithm, verifies document with public key.
	 *
	 * @param cert certificate of whose private key were signed (public key)
	 * @param doc DataSet to verify
	 * @param signRec signature record
	 * @return DocVerifyState
	 * @throws NoSuchAlgorithmException if proper algorithm can't be initialized
	 * @throws IOException if IOError occurs
	 * @throws InvalidKeyException if public key is invalid
	 * @throws SignatureException if verifying error occurs
	 */
	public static DocVerifyState verify(X509Certificate cert, DataSet doc, SignatureRecord signRec)
			throws NoSuchAlgorithmException, IOException,
			InvalidKeyException, SignatureException, CertPathValidatorException {
		// A null certificate becomes an array holding one null, so the chain overload ends with no
		// certificate and skips path validation.
		return verify(new X509Certificate[]{cert}, doc, signRec);
	}

	/**
	 * After initialization of algorithm, verifies document with public key.
	 *
	 * @param chain certificate's chain's of whose private key were signed (public
	 * key)
	 * @param doc DataSet to verify
	 * @param signRec signature record
	 * @return DocVerifyState
	 * @throws NoSuchAlgorithmException if proper algorithm can't be initialized
	 * @throws IOException if IOError occurs
	 * @throws InvalidKeyException if public key is invalid
	 * @throws SignatureException if verifying error occurs
	 */
	public static DocVerifyState verify(X509Certificate[] chain, DataSet doc, SignatureRecord signRec)
			throws NoSuchAlgorithmException, IOException,
			InvalidKeyException, SignatureException, CertPathValidatorException {
		X509Certificate cert = null;
		// Picks the signing certificate the same way sign does: element 0 after sorting, or the
		// single element.
		if (chain != null && chain.length > 1) {
			Certificate[] certs = CAUtil.sort(Arrays.asList(chain));
			cert = (X509Certificate) certs[0];
		} else if (chain != null && chain.length == 1) {
			cert = chain[0];
		}
		// The path is validated through a JNDI lookup only when there is a certificate and a
		// SignatureRecord2. The environment carries the unsorted chain and the record's date, so
		// validity is judged at signing time. A CertPathValidatorResult means valid. An Object[]
		// has its first element thrown as a CertPathValidatorException, and a
		// CertPathValidatorException result is thrown directly. Any other result, or a
		// NamingException, becomes a SignatureException.
		if (cert != null && signRec instanceof SignatureRecord2) {
			try {
				Hashtable env = new Hashtable();
				env.put("so.param.cert", chain); //NOI18N
				env.put("so.param.date", ((SignatureRecord2) signRec).getDate()); //NOI18N
				javax.naming.Context ctx = new InitialContext(env);
				Object result = ctx.lookup("x509:/validate/so.kernel.user.cert"); //NOI18N
				if (!(result instanceof CertPathValidatorResult)) {
					if (result instanceof Object[]) {
						CertPathValidatorException ex = (CertPathValidatorException) ((Object[]) result)[0];
						throw ex;
					} else if (result instanceof CertPathValidatorException) {
						CertPathValidatorException ex = (CertPathValidatorException) result;
						throw ex;
					} else {
						throw new SignatureException("Certificate is not valid!"); //NOI18N
					}
				}
			} catch (NamingException ex) {
				throw new SignatureException(ex.getMessage(), ex);
			}
		}
		SignatureService service = new SignatureService(cert, signRec);
		try {
			return service.verify(doc);
		} catch (ClassNotFoundException ex) {
			// The ClassNotFoundException is logged and rethrown as an IOException, so the public
			// signature does not declare it.
			Logger.getLogger(SignatureService.class.getName()).log(Level.SEVERE, null, ex);
			throw new IOException("ClassNotFoundException"); //NOI18N
		}
	}

	/**
	 * writeUTF allows at most 65535 encoded bytes, and a char takes at most 3, so any string of up
	 * to 21845 chars fits in one record. Longer strings are cut into chunks, each written as its
	 * own writeUTF record. For example, 50000 ASCII chars still go out as one chunk of 50000
	 * bytes. 70000 ASCII chars become a chunk of 65535 and then one of 4465. Signing and verifying
	 * both write through this method, so the chunk layout is part of the signed bytes.
	 */
	static void writeStringUTF(DataOutputStream out, String sval) throws IOException {
		if (sval.length() <= 21845) {
			out.writeUTF(sval);
			return;
		}
		int strlen = sval.length();
		char[] charr = new char[strlen];
		sval.getChars(0, strlen, charr, 0);
		int off = 0;
		while (off < strlen) {
			int len = strlen - off;
			if (len > 21845) {
				len = computeUTFLen(charr, off);
			}
			out.writeUTF(new String(charr, off, len));
			off += len;
		}
	}

	/**
	 * Counts encoded bytes the way writeUTF does: 1 for chars 0x01 to 0x7F, 2 for NUL and chars up
	 * to 0x7FF, 3 above that, surrogates included. The loop stops once 65535 is reached. If the
	 * last char pushed the total over 65535, for example 65533 plus a 3-byte char giving 65536,
	 * that char is dropped from this chunk.
	 */
	private static int computeUTFLen(char[] charr, int off) {
		int utflen = 0;
		int i = off;
		while (i < charr.length && utflen < 65535) {
			char c = charr[i];
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
			i++;
		}
		if (utflen > 65535) {
			i--;
		}
		return i - off;
	}

	/**
	 * Compares only when stored serialized content exists. SignatureRecord2 and null records go to
	 * checkWrongImpl2; any other record type, meaning the first-generation format, goes to
	 * checkWrongImpl.
	 */
	private void checkWrong(byte[] original, byte[] second, DataSet doc, SignDocumentImpl signDoc) throws IOException {
		if (original != null) {
			if (signRec instanceof SignatureRecord2 || signRec == null) {
				checkWrongImpl2(original, second, doc, signDoc);
			} else {
				checkWrongImpl(original, second, doc, signDoc);
			}
		}
	}

	private static void checkWrongImpl2(byte[] original, byte[] second, DataSet doc, SignDocumentImpl signDoc) {
	}

	/**
	 * Reads Java-serialized objects pairwise from the stored stream and the freshly written stream
	 * while walking the elements. The stored stream is read through the
	 * SignaturesHandler.STORED_CLASSES filter. Differences are only logged at FINEST in DEBUG
	 * mode. Any read or class error quietly ends the comparison.
	 */
	private static void checkWrongImpl(byte[] original, byte[] second, DataSet doc, SignDocumentImpl signDoc) {
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		ByteArrayInputStream bais1 = null;
		ObjectInputStream ois1 = null;
		try {
			bais = new ByteArrayInputStream(original);
			ois = new ObjectInputStream(bais);
			ois.setObjectInputFilter(SignaturesHandler.STORED_CLASSES);
			bais1 = new ByteArrayInputStream(second);
			ois1 = new ObjectInputStream(bais1);
			Enumeration<Data> _enum = signDoc.elements(doc, true);
			while (_enum.hasMoreElements()) {
				Object object = _enum.nextElement();
				Object objOriginal = ois.readObject();
				Object objSecond = ois1.readObject();
				// The two-sided test treats two nulls as equal and reports a pair when the equals
				// check fails in either direction.
				if (objOriginal != null && !objOriginal.equals(objSecond) || objSecond != null && !objSecond.equals(objOriginal)) {
					if (object instanceof Data) {
						Data data = (Data) object;
						if (DEBUG) {
							Logger.getLogger(SignatureService.class.getName()).log(Level.FINEST, "! Error Check Signature: Datas with name [{0}] are not equal", data.getLongName()); //NOI18N
							Logger.getLogger(SignatureService.class.getName()).log(Level.FINEST, "! For data [ {0} ] Original content = {1} Content from DB = {2}", new Object[]{data.getName(), objOriginal, objSecond}); //NOI18N
						}
					}
				}
			}
		} catch (OptionalDataException ode) {
			// do nothing
		} catch (IOException ioe) {
			// do nothing
		} catch (ClassNotFoundException cnfe) {
			// do nothing
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException ex) {
					Logger.getLogger(SignatureService.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			if (ois1 != null) {
				try {
					ois1.close();
				} catch (IOException ex) {
					Logger.getLogger(SignatureService.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException ex) {
					Logger.getLogger(SignatureService.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
			if (bais1 != null) {
				try {
					bais1.close();
				} catch (IOException ex) {
					Logger.getLogger(SignatureService.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}
	}

	/**
	 * Holds one main entry created up front and plugin entries created on demand. The plugin
	 * entries sit in a TreeMap, so plugin ids always come out in sorted order. That gives the
	 * signing trailer and the verifying trailer the same byte order.
	 */
	private class SignatureEntries {
		private final boolean needContent;
		private final boolean sign;
		private final SignatureEntry entry;
		private PluginManager manager;
		private final Map<String, SignatureEntry> signatures = new TreeMap<String, SignatureEntry>();

		SignatureEntries(boolean needContent, boolean sign) throws NoSuchAlgorithmException, InvalidKeyException {
			this.needContent = needContent;
			this.sign = sign;
			// The main entry is created in the constructor, so algorithm or key errors surface
			// before any element is written.
			Signature signature = createSignature(sign);
			this.entry = new SignatureEntry(needContent, null, signature, true, sign);
		}

		boolean isEmpty() {
			return signatures.isEmpty();
		}

		SignatureEntry get() {
			return entry;
		}

		/**
		 * Returns the cached entry when one exists. Otherwise the plugin is looked up through
		 * PluginManager, and an unknown plugin returns null with nothing cached, so the lookup
		 * repeats for each of its elements. Each new plugin entry gets its own Signature, built
		 * with the same key or certificate as the main one.
		 */
		SignatureEntry get(String pluginId) throws NoSuchAlgorithmException, InvalidKeyException {
			SignatureEntry se = signatures.get(pluginId);
			if (se != null) {
				return se;
			}
			if (manager == null) {
				manager = PluginManager.getInstance();
			}
			Plugin plugin = manager.getPlugin(pluginId);
			if (plugin == null) {
				return null;
			}
			Signature signature = createSignature(sign);
			se = new SignatureEntry(needContent, plugin, signature, false, sign);
			signatures.put(pluginId, se);
			return se;
		}

		Iterator<String> getPluginIds() {
			return signatures.keySet().iterator();
		}
	}

	/**
	 * Pairs a Signature with a DataOutputStream whose bytes all pass through SignOutputStream into
	 * that signature. The bytes are also copied to a buffer when content is needed, and otherwise
	 * sent to a nil stream. partialsInfo collects the partial-info objects produced while plugin
	 * content is written.
	 */
	private static class SignatureEntry {
		private final boolean sign;
		private final Plugin plugin;
		private final Signature signature;
		private final ByteArrayOutputStream baos;
		private final DataOutputStream out;
		private final boolean mainEntry;
		private final List<PluginPartialInfo> partialsInfo;

		SignatureEntry(boolean needContent, Plugin plugin, Signature signature, boolean mainEntry, boolean sign) {
			this.plugin = plugin;
			this.signature = signature;
			OutputStream o;
			if (needContent) {
				baos = new ByteArrayOutputStream();
				o = baos;
			} else {
				baos = null;
				o = new NilOuputStream();
			}
			this.out = new DataOutputStream(new SignOutputStream(o));
			this.mainEntry = mainEntry;
			this.sign = sign;
			this.partialsInfo = new ArrayList<PluginPartialInfo>();
		}

		boolean isMainEntry() {
			return mainEntry;
		}

		/**
		 * Returns null when the entry was created without content buffering.
		 */
		byte[] getContent() throws IOException {
			out.flush();
			return baos != null ? baos.toByteArray() : null;
		}

		/**
		 * The main entry passes content through unchanged. A plugin entry merges the node's
		 * parameters with the plugin's. Whether the content is partial comes from the plugin
		 * itself when no version map is in the context, and otherwise from the node's stored flag
		 * together with the mapped version. Partial content yields a partial-info object, which is
		 * recorded and passed on. The plugin's getDataContent result is the value actually signed.
		 */
		private Object getPluginContent(Data d, Object content, SignNodeBase node)
				throws IOException {
			if (isMainEntry()) {
				return content;
			}
			PluginParameterSpec pluginParameter = node.getPluginParameter();
			pluginParameter = PluginParameters.useFromPlugin(plugin, pluginParameter);
			String pluginVersion = null;
			boolean partial;
			Context ctx = Context.getThreadContext();
			Map<String, String> pluginsVersion = ctx.get(CTX_PLUGINS_VERSION, Map.class);
			if (pluginsVersion == null) {
				partial = plugin.isPartial(d, content, pluginParameter);
			} else {
				pluginVersion = pluginsVersion.get(plugin.getId());
				partial = node.isPartial();
			}
			PluginPartialInfo partialInfo = null;
			if (partial) {
				partialInfo = plugin.getPartialInfo(pluginVersion, d, content, pluginParameter);
				partialsInfo.add(partialInfo);
			}
			return plugin.getDataContent(partialInfo, pluginVersion, content, pluginParameter);
		}

		/**
		 * Flushes first so every byte written so far has reached the signature before it is
		 * finished.
		 */
		private byte[] sign() throws IOException, SignatureException {
			out.flush();
			return signature.sign();
		}

		private boolean verify(byte[] sign) throws IOException, SignatureException {
			out.flush();
			return signature.verify(sign);
		}

		private String getPluginVersion() {
			return plugin.getVersion();
		}

		private boolean hasPartial() {
			return !partialsInfo.isEmpty();
		}

		/**
		 * Every byte written goes both to the wrapped stream and into the signature. A
		 * SignatureException is wrapped in an IOException because write may only throw
		 * IOException.
		 */
		private class SignOutputStream extends FilterOutputStream {

			SignOutputStream(OutputStream out) {
				super(out);
			}

			@Override
			public void write(int b) throws IOException {
				super.write(b);
				try {
					signature.update((byte) b);
				} catch (SignatureException ex) {
					throw new IOException(ex);
				}
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				// The checks follow the OutputStream contract. A zero length returns before either
				// the stream or the signature is touched.
				if (b == null) {
					throw new NullPointerException();
				} else if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length) || ((off + len) < 0)) {
					throw new IndexOutOfBoundsException();
				} else if (len == 0) {
					return;
				}
				super.write(b, off, len);
				try {
					signature.update(b, off, len);
				} catch (SignatureException ex) {
					throw new IOException(ex);
				}
			}
		}
	}

	/**
	 * First-generation format: every enumerated object is Java-serialized through one
	 * ObjectOutputStream layered on the main entry's stream. Plugin entries are rejected, and
	 * there is no problem report.
	 */
	private class SigningProcedureImpl1 implements SigningProcedure {
		private ObjectOutputStream stream;

		public Enumeration<Data> elements(DataSet doc, SignDocumentImpl signDoc) {
			return signDoc.elements(doc, false);
		}

		public boolean isSuport(Object obj) {
			return true;
		}

		public SignNodeBase getNode(SignDocumentImpl signDoc, Enumeration<Data> _enum, Object obj) {
			return null;
		}

		public String getProblems(SignDocumentImpl signDoc, Enumeration<Data> _enum) {
			return null;
		}

		public void close(SignatureEntries entries) throws IOException {
			if (stream != null) {
				stream.close();
			}
		}

		public void write(Object obj, SignNodeBase node, SignatureEntry entry) throws IOException {
			if (!entry.isMainEntry()) {
				throw new IOException("Unsupport plugin");
			}
			if (stream == null) {
				// The stream is created on the first write, so the serialization header only
				// enters the signature once something is written; close then runs only when a
				// stream exists.
				stream = new ObjectOutputStream(entry.out);
			}
			writeObj(stream, obj);
		}

		/**
		 * A Data element whose content is itself a Data is skipped, because only leaf values are
		 * signed. Other contents are normalized first, and objects that are not Data are written
		 * as they are.
		 */
		private void writeObj(ObjectOutputStream out, Object obj) throws IOException {
			if (obj instanceof Data) {
				Data d = (Data) obj;
				Object val = d.getContent();
				if (!(val instanceof Data)) {
					val = getObjContent(d, val);
					out.writeObject(val);
				}
			} else {
				out.writeObject(obj);
			}
		}

		/**
		 * A null value or an all-whitespace value counts as empty; for example, " \t" is empty but
		 * " a " is not.
		 */
		private boolean isEmpty(String val) {
			boolean empty = true;
			if (val != null) {
				int len = val.length();
				for (int i = 0; empty && i < len; i++) {
					if (!Character.isWhitespace(val.charAt(i))) {
						empty = false;
					}
				}
			}
			return empty;
		}

		/**
		 * Blank strings and zero-length arrays count as empty and are written as null.
		 */
		private boolean isEmptyContent(Object val) {
			boolean rval = false;
			if (val instanceof String && isEmpty((String) val)) {
				rval = true;
			} else if (ArrayUtil.isArray(val) && ArrayUtil.getLenght(val) == 0) {
				rval = true;
			}
			return rval;
		}

		/**
		 * Date-typed data is written as a "dd-MM-yyyy" string in the US locale; any other Date is
		 * written as its epoch milliseconds.
		 */
		private Object getDateObjContent(Data d, Date date) {
			SimpleDateFormat formatter = null;
			if (d.isDateType()) {
				formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US); //NOI18N
			}
			Object rval;
			if (formatter != null) {
				rval = formatter.format(date);
			} else {
				rval = date.getTime();
			}
			return rval;
		}

		/**
		 * Numbers become BigDecimal, so equal values of different boxed types serialize alike;
		 * Integer 5 and Long 5 both become BigDecimal 5. Float and Double go through doubleValue,
		 * so 0.1f turns into the exact binary value of that float, which differs from 0.1d.
		 */
		private Object getObjContent(Data d, Object content) throws IOException {
			Object rval = null;
			if (!isEmptyContent(content)) {
				if (content instanceof Number) {
					Number n = (Number) content;
					if (content instanceof BigInteger) {
						rval = new BigDecimal(((BigInteger) n));
					} else if (n instanceof Byte || n instanceof Short
							|| n instanceof Integer || n instanceof Long) {
						rval = new BigDecimal(BigInteger.valueOf(n.longValue()));
					} else if (n instanceof Float || n instanceof Double) {
						rval = new BigDecimal(n.doubleValue());
					}
				} else if (content instanceof Date) {
					rval = getDateObjContent(d, (Date) content);
				} else if (content instanceof Boolean) {
					rval = ((Boolean) content).booleanValue();
				} else {
					rval = content;
				}
			}
			return rval;
		}
	}

	/**
	 * Second-generation format: only Data elements are walked, through elements2, and each
	 * element's content is written as text with writeStringUTF into the main entry. The version
	 * decides how line endings are handled.
	 */
	private class SigningProcedureImpl2 implements SigningProcedure {
		private final int version;

		SigningProcedureImpl2(int version) {
			this.version = version;
		}

		public Enumeration<Data> elements(DataSet doc, SignDocumentImpl signDoc) {
			return signDoc.elements2(doc, true);
		}

		public boolean isSuport(Object obj) {
			return obj instanceof Data;
		}

		public SignNodeBase getNode(SignDocumentImpl signDoc, Enumeration<Data> _enum, Object obj) {
			return signDoc.getNode(_enum);
		}

		public void close(SignatureEntries entries) throws IOException,
				NoSuchAlgorithmException, InvalidKeyException {
			// Only the main entry exists in this format, so only its stream is closed.
			SignatureEntry entry = entries.get();
			entry.out.close();
		}

		/**
		 * The DOM-versus-walker difference report is only produced in DEBUG mode.
		 */
		public String getProblems(SignDocumentImpl signDoc, Enumeration<Data> _enum) {
			if (DEBUG) {
				return signDoc.getProblems(_enum);
			}
			return null;
		}

		private String getDateContent(Data d, Date date) {
			SimpleDateFormat formatter = null;
			if (d.isDateType()) {
				formatter = new SimpleDateFormat("dd-MM-yyyy", Locale.US); //NOI18N
			}
			String rval;
			if (formatter != null) {
				rval = formatter.format(date);
			} else {
				rval = Long.toString(date.getTime());
			}
			return rval;
		}

		/**
		 * Null content is written as an empty string. An array with no node format gets an
		 * ArrayFormat for its component type. Without a format, a Date goes through getDateContent
		 * and anything else through toString. A MessageFormat expects an argument array, so a
		 * single value is wrapped; for example, 42 with pattern "{0}" is formatted as new
		 * Object[]{42}.
		 */
		protected String getContent(Data d, Object content, Format formatter) {
			String rval = ""; //NOI18N
			if (content != null) {
				if (formatter == null && ArrayUtil.isArray(content)) {
					Class<?> cls = content.getClass();
					formatter = new ArrayFormat(cls.getComponentType());
				}
				if (formatter == null) {
					if (content instanceof Date) {
						content = getDateContent(d, (Date) content);
					}
					rval = content.toString();
				} else {
					Object val = content;
					if (formatter instanceof MessageFormat && !val.getClass().isArray()) {
						val = new Object[]{val};
					}
					rval = formatter.format(val);
				}
			}
			return rval;
		}

		/**
		 * Version 3 and later normalize line endings before writing, while older versions write CR
		 * chars as they are; records signed at version 6 always convert.
		 */
		protected boolean mustConvertNL(int version) {
			return version >= 3;
		}

		/**
		 * Both CRLF and a lone CR become LF, and a string without CR is returned unchanged. For
		 * example, "a\r\nb\rc" becomes "a\nb\nc".
		 */
		protected String convertNL(String str) {
			if (str.indexOf('\r') == -1) {
				return str;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < str.length(); i++) {
				char c = str.charAt(i);
				if (c == '\r') {
					if (i + 1 < str.length() && str.charAt(i + 1) == '\n') {
						i++;
					}
					c = '\n';
				}
				sb.append(c);
			}
			return sb.toString();
		}

		/**
		 * This format has no plugin support, so a plugin entry is refused with an IOException.
		 */
		public void write(Object obj, SignNodeBase node, SignatureEntry entry) throws IOException {
			if (!entry.isMainEntry()) {
				throw new IOException("Unsupport plugin");
			}
			Data d = (Data) obj;
			write(entry.out, d, node, entry);
		}

		protected String getContent(Data d, Object content, SignNodeBase node, SignatureEntry entry) throws IOException {
			return getContent(d, content, node.getFormat());
		}

		/**
		 * Each element is written as its own length-prefixed UTF record, so element boundaries are
		 * part of the signed bytes: "ab" followed by "c" signs differently from "a" followed by
		 * "bc".
		 */
		protected void write(DataOutputStream out, Data d, SignNodeBase node, SignatureEntry entry) throws IOException {
			Object val = d.getContent();
			if (!(val instanceof Data)) {
				String sval = getContent(d, val, node, entry);
				if (mustConvertNL(version)) {
					sval = convertNL(sval);
				}
				if (DEBUG) {
					Logger.getLogger(SignatureService.class.getName()).
							log(Level.FINEST, "write: \"{0}\" = \"{1}\" class is {2}",
							new Object[]{d.getLongName(), sval, sval.getClass()}); //NOI18N
				}
				writeStringUTF(out, sval);
			}
		}
	}

	/**
	 * Adds plugin support to procedure 2. For a plugin entry, content is first turned into plugin
	 * content, and only then formatted and written to that entry's stream.
	 */
	private class SigningProcedureImpl3 extends SigningProcedureImpl2 {

		SigningProcedureImpl3(int version) {
			super(version);
		}

		@Override
		protected String getContent(Data d, Object content, SignNodeBase node, SignatureEntry entry) throws IOException {
			if (!entry.isMainEntry()) {
				content = entry.getPluginContent(d, content, node);
			}
			return super.getContent(d, content, node, entry);
		}

		@Override
		public void write(Object obj, SignNodeBase node, SignatureEntry entry) throws IOException {
			Data d = (Data) obj;
			write(entry.out, d, node, entry);
		}

		@Override
		public void close(SignatureEntries entries) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
			// The ids come from the entry map, so each get returns a cached entry. The plugin
			// streams are closed first, then the main one.
			Iterator<String> it = entries.getPluginIds();
			while (it.hasNext()) {
				String pluginId = it.next();
				SignatureEntry se = entries.get(pluginId);
				se.out.close();
			}
			super.close(entries);
		}
	}

	/**
	 * For each plugin entry in id order, its stream is signed into a PluginSign, with content
	 * attached only in DEBUG. Then the id, the version ("" when null) and a 0 byte are appended to
	 * the main stream. With no plugin entries it returns an immutable empty list and writes
	 * nothing.
	 */
	private class SignPostUpdating implements PostUpdating<List<PluginSign>> {

		public List<PluginSign> update(SignatureEntries entries) throws IOException,
				InvalidKeyException, NoSuchAlgorithmException, SignatureException {
			SignatureEntry entry = entries.get();
			List<PluginSign> pluginSigns = Collections.emptyList();
			if (!entries.isEmpty()) {
				pluginSigns = new ArrayList<PluginSign>();
				Iterator<String> it = entries.getPluginIds();
				while (it.hasNext()) {
					String pluginId = it.next();
					SignatureEntry se = entries.get(pluginId);
					String pluginVersion = se.getPluginVersion();
					byte[] b = se.sign();
					byte[] c = DEBUG ? se.getContent() : null;
					PluginSign ps = new PluginSign(pluginId, pluginVersion, b, c);
					pluginSigns.add(ps);
					// These bytes must match what VerifyPostUpdating writes for a plugin that
					// verifies; a change on one side breaks every existing signature.
					entry.out.writeUTF(pluginId);
					entry.out.writeUTF(pluginVersion != null ? pluginVersion : ""); //NOI18N
					entry.out.write(0);
				}
			}
			return pluginSigns;
		}
	}

	/**
	 * Records without plugin support yield an empty list and add nothing to the main stream.
	 * Otherwise the signed plugins are mapped by id, and a duplicate id throws a
	 * SignatureException. Entries found during the walk are then merged in. For each id that the
	 * record signed, the id, the signed version and a status byte go to the main stream: 0 when
	 * the plugin is missing or verifies, 1 when it fails.
	 */
	private class VerifyPostUpdating implements PostUpdating<List<DocPluginVerifyState>> {

		public List<DocPluginVerifyState> update(SignatureEntries entries) throws IOException,
				InvalidKeyException, NoSuchAlgorithmException, SignatureException {
			if (!(signRec instanceof SignatureRecordPlugin)) {
				return Collections.emptyList();
			}
			SignatureRecordPlugin sr = (SignatureRecordPlugin) signRec;
			List<PluginSign> pluginSigns = sr.getPluginSigns();
			Map<String, VItm> map = new TreeMap<String, VItm>();
			if (pluginSigns != null) {
				for (PluginSign pluginSign : pluginSigns) {
					String pluginId = pluginSign.getPluginId();
					VItm itm = map.get(pluginId);
					if (itm != null) {
						throw new SignatureException("The plugin signin has been modified"); //NOI18N
					}
					map.put(pluginId, new VItm(pluginSign));
				}
			}
			Iterator<String> it = entries.getPluginIds();
			while (it.hasNext()) {
				String pluginId = it.next();
				SignatureEntry se = entries.get(pluginId);
				VItm itm = map.get(pluginId);
				// Example: the record signed plugins A and B, the walk found A and C, A verifies
				// and B is not installed. The trailer then holds A and B, each followed by 0, and
				// the states are A OK, B MISSING_PLUGIN and C MISSING_IN_SIGNATURE.
				if (itm == null) {
					map.put(pluginId, new VItm(se));
				} else {
					itm.entry = se;
				}
			}
			List<DocPluginVerifyState> rval = new ArrayList<DocPluginVerifyState>();
			SignatureEntry mainEntry = entries.get();
			for (Map.Entry<String, VItm> entry : map.entrySet()) {
				VItm itm = entry.getValue();
				DocPluginVerifyState.State state = null;
				if (itm.pluginSign != null) {
					mainEntry.out.writeUTF(entry.getKey());
					String s = itm.pluginSign.getPluginVersion();
					// Writes the version stored at signing, not the installed one, so a newer
					// installed plugin does not change the main stream's bytes.
					mainEntry.out.writeUTF(s != null ? s : ""); //NOI18N
					if (itm.entry == null) {
						mainEntry.out.write(0);
						state = DocPluginVerifyState.State.MISSING_PLUGIN;
					} else {
						if (itm.entry.verify(itm.pluginSign.getSign())) {
							mainEntry.out.write(0);
							if (itm.entry.hasPartial()) {
								state = DocPluginVerifyState.State.PARTIAL_OK;
							} else {
								state = DocPluginVerifyState.State.OK;
							}
						} else {
							mainEntry.out.write(1);
							if (itm.entry.hasPartial()) {
								state = DocPluginVerifyState.State.PARTIAL_FAIL;
							} else {
								state = DocPluginVerifyState.State.FAIL;
							}
						}
					}
				} else {
					state = DocPluginVerifyState.State.MISSING_IN_SIGNATURE;
				}
				rval.add(new DocPluginVerifyStateImpl(new VPSItm(itm), state));
			}
			return rval;
		}
	}

	/**
	 * Pairs a plugin's signed record with the entry produced by the current walk; each instance
	 * has at least one of the two set.
	 */
	private static class VItm {
		private PluginSign pluginSign;
		private SignatureEntry entry;

		VItm(PluginSign pluginSign) {
			this.pluginSign = pluginSign;
		}

		VItm(SignatureEntry entry) {
			this.entry = entry;
		}
	}

	/**
	 * Per-plugin result data: the stored PluginSign, the id, the installed plugin, its partial
	 * infos and a state for each info. Properties are served through ContextImpl. Desktop
	 * persistence keeps the sign, the id and the encoded partial infos, and resolves the plugin
	 * again by id on load.
	 */
	private static class VPSItm implements DesktopObject {
		private PluginSign pluginSign;
		private String pluginId;
		private Plugin plugin;
		private List<PluginPartialInfo> partialsInfo;
		private PluginPartialInfo.State[] states;
		private Context context = new ContextImpl();

		private VPSItm() {
		}

		VPSItm(VItm itm) {
			// The id comes from the signed record when there is one, and otherwise from the walked
			// entry's plugin.
			if (itm.pluginSign != null) {
				pluginSign = itm.pluginSign;
				pluginId = pluginSign.getPluginId();
			} else {
				pluginId = itm.entry.plugin.getId();
			}
			if (itm.entry != null) {
				plugin = itm.entry.plugin;
				partialsInfo = itm.entry.partialsInfo;
			} else {
				partialsInfo = Collections.emptyList();
			}
		}

		String getPluginId() {
			return pluginId;
		}

		String getPluginInfo() {
			if (plugin != null) {
				return plugin.getInfo();
			}
			return null;
		}

		String getPluginVersion() {
			if (plugin != null) {
				return plugin.getVersion();
			}
			return null;
		}

		String getSignedPluginVersion() {
			if (pluginSign != null) {
				return pluginSign.getPluginVersion();
			}
			return null;
		}

		/**
		 * Each partial info is written as its length followed by its bytes, and the list ends with
		 * -1. For example, two infos of 3 and 5 bytes give 3, three bytes, 5, five bytes, -1.
		 */
		public void saveDesktop(DesktopOutputStream sos) throws IOException {
			sos.writeObject(pluginSign);
			sos.writeObject(pluginId);
			for (PluginPartialInfo pluginPartialInfo : partialsInfo) {
				byte[] encoded = pluginPartialInfo.getEncoded();
				sos.writeInt(encoded.length);
				sos.write(encoded);
			}
			sos.writeInt(-1);
		}

		/**
		 * When the plugin is not installed at load time, the raw bytes are kept in
		 * EncodedPartialParamInfo, so they can be saved again unchanged and report the UNKNOWN
		 * state.
		 */
		public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
			pluginSign = (PluginSign) sis.readObject();
			pluginId = (String) sis.readObject();
			plugin = PluginManager.getInstance().getPlugin(pluginId);
			partialsInfo = new ArrayList<PluginPartialInfo>();
			int len;
			while ((len = sis.readInt()) != -1) {
				byte[] encoded = new byte[len];
				sis.readFully(encoded);
				if (plugin != null) {
					partialsInfo.add(plugin.decodePartialInfo(encoded));
				} else {
					partialsInfo.add(new EncodedPartialParamInfo(encoded));
				}
			}
		}

		/**
		 * Takes a snapshot of each info's current state into states, at the same index as in the
		 * list, registers the listener, and returns the combined state. getState and changeState
		 * rely on states, so this has to run first.
		 */
		private PluginPartialInfo.State addNotaryListener(NotaryListener listener) {
			this.states = new PluginPartialInfo.State[partialsInfo.size()];
			int pos = 0;
			for (PluginPartialInfo info : partialsInfo) {
				PluginPartialInfo.State s = info.getState();
				info.addNotaryListener(listener);
				states[pos++] = s;
			}
			return getState();
		}

		/**
		 * FAILD wins over everything, and UNKNOWN wins over VERIFIED. VERIFIED counts only while
		 * nothing else has been seen, and null or other states such as IN_PROGRESS are ignored.
		 * For example, [VERIFIED, UNKNOWN, null] gives UNKNOWN, [UNKNOWN, FAILD, VERIFIED] gives
		 * FAILD, and an empty array gives null.
		 */
		private PluginPartialInfo.State getState() {
			PluginPartialInfo.State rval = null;
			for (PluginPartialInfo.State s : states) {
				if (s != null) {
					switch (s) {
						case VERIFIED:
							rval = rval == null ? s : rval;
							break;
						case FAILD:
							rval = s;
							break;
						case UNKNOWN:
							rval = rval != PluginPartialInfo.State.FAILD ? s : rval;
							break;
					}
				}
			}
			return rval;
		}

		/**
		 * Finds the info by identity and returns true only when its stored state actually changes;
		 * an info not in the list returns false.
		 */
		private boolean changeState(PluginPartialInfo info, PluginPartialInfo.State newState) {
			for (int i = 0; i < partialsInfo.size(); i++) {
				PluginPartialInfo pluginPartialInfo = partialsInfo.get(i);
				if (info == pluginPartialInfo) {
					if (states[i] != newState) {
						states[i] = newState;
						return true;
					}
					return false;
				}
			}
			return false;
		}

		private Object getProperty(String key) {
			return context.get(key);
		}

		/**
		 * Merges property values across infos. A null side is skipped, two Integers are summed,
		 * and anything else is collected into a list. For example, 30 and 50 give 80, and "a" then
		 * "b" give [a, b].
		 */
		private Object append(Object container, Object val) {
			if (container == null) {
				return val;
			} else if (val == null) {
				return container;
			}
			if (container instanceof Integer && val instanceof Integer) {
				int a = (Integer) container;
				int b = (Integer) val;
				return a + b;
			} else if (container instanceof List) {
				List<Object> v = (List<Object>) container;
				v.add(val);
				return v;
			} else {
				List<Object> v = new ArrayList<Object>();
				v.add(container);
				v.add(val);
				return v;
			}
		}

		private Object getProperties(String key) {
			Object rval = null;
			for (PluginPartialInfo info : partialsInfo) {
				Object o = info.getProperty(key);
				rval = append(rval, o);
			}
			return rval;
		}

		/**
		 * Keys that have an entry in the inherited values map are handled by Context.get. Every
		 * other key is aggregated from the partial infos through getProperties.
		 */
		private class ContextImpl extends Context {

			ContextImpl() {
				// Progress is the sum of the infos' progress divided by their count; for example,
				// three infos at 100, 50 and 0 give 50. With no infos the aggregate is null, so 0
				// is returned before any division by zero.
				setProcedure("progress", new Callable<Integer>() { //NOI18N
					public Integer call() {
						int total = partialsInfo.size();
						Object val = VPSItm.this.getProperties("progress"); //NOI18N
						if (val == null) {
							return 0;
						}
						int p = (Integer) val;
						return p / total;
					}
				});
			}

			public Object get(String key) {
				Context.Value val = values.get(key);
				if (val != null) {
					return super.get(key);
				}
				return VPSItm.this.getProperties(key);
			}
		}
	}

	/**
	 * Public per-plugin verification result. It starts from the state found during verification
	 * and is refined by its partial infos' states. It notifies NotaryListeners when the state
	 * changes and relays property changes, with progress aggregated over the infos.
	 */
	private static class DocPluginVerifyStateImpl implements DocPluginVerifyState, DesktopObject {
		private VPSItm itm;
		private State state;
		/**
		 * A copy-on-write list lets listeners be added or removed while a notification is running.
		 */
		private final CopyOnWriteArrayList<NotaryListener> listeners = new CopyOnWriteArrayList<NotaryListener>();
		private final NotaryListener listener = new NotaryListenerImpl();
		private final PropertyChangeSupport pcSupport = new PropertyChangeSupport(this);
		private final PropertyChangeListener pcl = new PCL();

		private DocPluginVerifyStateImpl() {
		}

		DocPluginVerifyStateImpl(VPSItm itm, State state) {
			this.itm = itm;
			this.state = state;
			init();
		}

		private void init() {
			// Registers the listener on every partial info and applies the combined state right
			// away.
			PluginPartialInfo.State pstate = itm.addNotaryListener(listener);
			DocPluginVerifyState.State pluginState = convertState(pstate);
			setPluginState(pluginState);
		}

		/**
		 * A null combined state, meaning no infos or none reporting, maps to OK, which
		 * setPluginState ignores. UNKNOWN and IN_PROGRESS map to PARTIAL_OK, VERIFIED to
		 * FULL_CHECKED_OK and FAILD to FULL_CHECKED_FAIL. Any other value keeps the current state.
		 */
		private State convertState(PluginPartialInfo.State pstate) {
			if (pstate == null) {
				return State.OK;
			}
			switch (pstate) {
				case UNKNOWN:
				case IN_PROGRESS:
					return State.PARTIAL_OK;
				case VERIFIED:
					return State.FULL_CHECKED_OK;
				case FAILD:
					return State.FULL_CHECKED_FAIL;
				default: {
					return this.state;
				}
			}
		}

		private void setPluginState(State newState) {
			// Only a PARTIAL_OK result is refined; OK, FAIL and missing states never change. Once
			// it becomes FULL_CHECKED_OK or FULL_CHECKED_FAIL, later updates are ignored; for
			// example, PARTIAL_OK plus VERIFIED gives FULL_CHECKED_OK, and a later FAILD is
			// dropped.
			if (this.state == State.PARTIAL_OK && newState != State.OK) {
				setState(newState);
			}
		}

		private void setState(State newState) {
			if (this.state != newState) {
				this.state = newState;
				fireStateChanged();
			}
		}

		private void fireStateChanged() {
			if (listeners.isEmpty()) {
				return;
			}
			@SuppressWarnings("unchecked")
			List<NotaryListener> v = (List<NotaryListener>) listeners.clone();
			for (NotaryListener nl : v) {
				nl.stateChanged(this, state);
			}
		}

		public void addNotaryListener(NotaryListener listener) {
			listeners.add(listener);
		}

		public void removeNotaryListener(NotaryListener listener) {
			listeners.remove(listener);
		}

		private int getPCLCount() {
			PropertyChangeListener[] pcls = pcSupport.getPropertyChangeListeners();
			return pcls == null ? 0 : pcls.length;
		}

		/**
		 * With no plugin or no partial infos, nothing is registered, because such a result never
		 * fires. The first listener hooks pcl into every info and the last removal unhooks it,
		 * both under the pcSupport lock so the count and the hooks stay in step.
		 */
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			if (itm.plugin == null || itm.partialsInfo.isEmpty()) {
				return;
			}
			synchronized (pcSupport) {
				if (getPCLCount() == 0) {
					for (PluginPartialInfo info : itm.partialsInfo) {
						info.addPropertyChangeListener(pcl);
					}
				}
				pcSupport.addPropertyChangeListener(listener);
			}
		}

		public void removePropertyChangeListener(PropertyChangeListener listener) {
			if (itm.plugin == null || itm.partialsInfo.isEmpty()) {
				return;
			}
			synchronized (pcSupport) {
				pcSupport.removePropertyChangeListener(listener);
				if (getPCLCount() == 0) {
					for (PluginPartialInfo info : itm.partialsInfo) {
						info.removePropertyChangeListener(pcl);
					}
				}
			}
		}

		public State getState() {
			return state;
		}

		public String getPluginId() {
			return itm.getPluginId();
		}

		public String getPluginInfo() {
			return itm.getPluginInfo();
		}

		public String getPluginVersion() {
			return itm.getPluginVersion();
		}

		public String getSignedPluginVersion() {
			return itm.getSignedPluginVersion();
		}

		public boolean pluginExist() {
			return itm.plugin != null;
		}

		public Object getProperty(String key) {
			return itm.getProperty(key);
		}

		/**
		 * With no plugin or no partial infos, the future returns the current state at once.
		 * Otherwise the plugin's check runs, and its Boolean result is ignored: on completion the
		 * proxy future reports this object's state, which the listener has been updating.
		 */
		public Future<State> startExternalVerify() {
			if (itm.plugin == null || itm.partialsInfo.isEmpty()) {
				return new AbstractValueFuture<State>() {

					public State get() throws InterruptedException, ExecutionException {
						return DocPluginVerifyStateImpl.this.getState();
					}

					public State get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
						return DocPluginVerifyStateImpl.this.getState();
					}
				};
			}
			Future<Boolean> checker = itm.plugin.startExternalVerify(itm.partialsInfo);
			return new AbstractProxyFuture<State, Boolean>(checker) {

				@Override
				protected State get(Boolean value) {
					return DocPluginVerifyStateImpl.this.getState();
				}
			};
		}

		/**
		 * Only the item and the state are saved; listeners are registered again on load.
		 */
		public void saveDesktop(DesktopOutputStream sos) throws IOException {
			sos.writeObject(itm);
			sos.writeObject(state);
		}

		public void loadDesktop(DesktopInputStream sis) throws IOException, ClassNotFoundException {
			itm = (VPSItm) sis.readObject();
			itm.addNotaryListener(listener);
			// The saved state is restored before init, so a saved PARTIAL_OK can be refined by the
			// restored infos' states.
			this.state = (State) sis.readObject();
			init();
		}

		private class NotaryListenerImpl implements NotaryListener {

			/**
			 * Ignores events that do not come from a PluginPartialInfo with a State value. The
			 * state is passed on only when this info's stored state changed and the combined state
			 * changed as well.
			 */
			public void stateChanged(Object source, Object aState) {
				if (source instanceof PluginPartialInfo
						&& aState != null
						&& aState instanceof PluginPartialInfo.State) {
					PluginPartialInfo info = (PluginPartialInfo) source;
					PluginPartialInfo.State state = (PluginPartialInfo.State) aState;
					PluginPartialInfo.State oldState = itm.getState();
					if (!itm.changeState(info, state)) {
						return;
					}
					PluginPartialInfo.State newState = itm.getState();
					if (oldState == newState) {
						return;
					}
					DocPluginVerifyState.State pluginState = convertState(newState);
					setPluginState(pluginState);
				}
			}
		}

		private class PCL implements PropertyChangeListener {

			/**
			 * Progress from a single info is passed on unchanged. With several infos, each is
			 * assumed to report 0 to 100, and the total is turned into a percentage. For example,
			 * with two infos, one moving from 40 to 60 while the other sits at 20, the sum is 80
			 * and the old sum 60, so 30 to 40 is fired. Any other property is re-read through the
			 * aggregated context.
			 */
			public void propertyChange(PropertyChangeEvent evt) {
				if ("progress".equals(evt.getPropertyName())) { //NOI18N
					int oldVal = (Integer) evt.getOldValue();
					int newVal = (Integer) evt.getNewValue();
					if (itm.partialsInfo.size() == 1) {
						pcSupport.firePropertyChange(evt.getPropertyName(), oldVal, newVal);
					} else {
						int total = 100 * itm.partialsInfo.size();
						int diff = newVal - oldVal;
						newVal = 0;
						for (PluginPartialInfo info : itm.partialsInfo) {
							newVal += (Integer) info.getProperty("progress"); //NOI18N
						}
						oldVal = newVal - diff;
						newVal = (100 * newVal / total);
						oldVal = (100 * oldVal / total);
						pcSupport.firePropertyChange(evt.getPropertyName(), oldVal, newVal);
					}
				} else {
					Object val = getProperty(evt.getPropertyName());
					pcSupport.firePropertyChange(evt.getPropertyName(), evt.getOldValue(), val);
				}
			}
		}
	}

	/**
	 * Holds the bytes of a partial info whose plugin is not installed. It always reports UNKNOWN
	 * and progress 0, ignores listeners, and its external verify completes at once with UNKNOWN.
	 */
	private static class EncodedPartialParamInfo implements PluginPartialInfo {
		private final byte[] encoded;

		EncodedPartialParamInfo(byte[] encoded) {
			this.encoded = encoded;
		}

		public byte[] getEncoded() {
			return encoded;
		}

		public void addNotaryListener(NotaryListener listener) {
			//do nothin'
		}

		public void removeNotaryListener(NotaryListener listener) {
			//do nothin'
		}

		public void addPropertyChangeListener(PropertyChangeListener listener) {
			//do nothin'
		}

		public void removePropertyChangeListener(PropertyChangeListener listener) {
			//do nothin'
		}

		public State getState() {
			return State.UNKNOWN;
		}

		public Object getProperty(String key) {
			if ("progress".equals(key)) {
				return 0;
			}
			return null;
		}

		public Future<State> startExternalVerify() {
			return new ValueFuture<State>(getState());
		}
	}

	/**
	 * Called once after the element walk and before the procedure closes its streams; it produces
	 * the walk's result and may still write to the main stream.
	 */
	private interface PostUpdating<T> {
		T update(SignatureEntries entries) throws IOException,
				InvalidKeyException, NoSuchAlgorithmException, SignatureException;
	}

	/**
	 * One implementation per record format. It decides which elements are walked, which of them
	 * are written, how each is serialized into an entry, how the streams are closed, and what
	 * debug difference report is produced.
	 */
	private interface SigningProcedure {
		Enumeration<Data> elements(DataSet doc, SignDocumentImpl signDoc);

		boolean isSuport(Object obj);

		SignNodeBase getNode(SignDocumentImpl signDoc, Enumeration<Data> _enum, Object obj);

		void write(Object obj, SignNodeBase node, SignatureEntry entry) throws IOException;

		void close(SignatureEntries entries) throws IOException, NoSuchAlgorithmException, InvalidKeyException;

		String getProblems(SignDocumentImpl signDoc, Enumeration<Data> _enum);
	}

	/**
	 * The values stored under CTX_SIGNATURE_PROCESS_TYPE while a sign or verify walk runs.
	 */
	public static enum ProcessType {

		SIGN,
		VERIFY;
	}
}
