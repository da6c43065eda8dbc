/*
 * External path-carrying record that also holds plugin signatures, exposed through
 * SignatureRecordPlugin. Every constructor sets pluginSigns: those given a list store an
 * unmodifiable copy, those without one store an empty list, and the record-wrapping one takes them
 * from the wrapped record through SignatureRecord3.pluginSignsOf. When compacted down to a plain
 * record, ExternalSignatureRecord2.compact turns it into a SignatureRecord3.
 */
package so.kernel.core.notary;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import so.kernel.core.notary.dom.SignDocument;

public class ExternalSignatureRecord3 extends ExternalSignatureRecord2 
							   implements SignatureRecordPlugin {
	
	/**
	 * Unmodifiable for the constructors that build it here, so getPluginSigns can hand it out
	 * directly.
	 */
	private final List<SignatureRecord3.PluginSign> pluginSigns;
	
	/**
	 * Keeps the plugin signatures of a record that has them.
	 */
	ExternalSignatureRecord3(SignatureRecord2 record, 
							String userName,
							String fullName,
							BigInteger serverId) {
		// The superclass adds the path entry before the plugin signatures are read from the same
		// record.
		super(record, userName, fullName, serverId);
		this.pluginSigns = SignatureRecord3.pluginSignsOf(record);
	}

	ExternalSignatureRecord3(SignDocument signDocList, 
							X509Certificate certificate,
							int userId,
							CertPath certPath,
							Date timestamp,
							Path path) throws IOException {
		super(signDocList, certificate, userId, certPath, timestamp, path);
		this.pluginSigns = Collections.<SignatureRecord3.PluginSign> emptyList();
	}
	
	ExternalSignatureRecord3(SignDocument signDocList, 
							X509Certificate certificate,
							int userId,
							CertPath certPath,
							Date timestamp,
							Path path,
							List<SignatureRecord3.PluginSign> pluginSigns) throws IOException {
		super(signDocList, certificate, userId, certPath, timestamp, path);
		// Copying into a new ArrayList first means later changes to the caller's list do not show
		// here; a null list throws NullPointerException.
		this.pluginSigns = Collections.<SignatureRecord3.PluginSign> unmodifiableList(
									new ArrayList<SignatureRecord3.PluginSign>(pluginSigns));
	}
		
	ExternalSignatureRecord3(byte[] soSignDocList, 
							X509Certificate certificate,
							int userId,
							CertPath certPath,
							Date timestamp,
							Path path) throws IOException {
		super(soSignDocList, certificate, userId, certPath, timestamp, path);
		this.pluginSigns = Collections.<SignatureRecord3.PluginSign> emptyList();
	}

	ExternalSignatureRecord3(byte[] soSignDocList, 
			X509Certificate certificate,
			int userId,
			CertPath certPath,
			Date timestamp,
			Path path,
			List<SignatureRecord3.PluginSign> pluginSigns) throws IOException {
		super(soSignDocList, certificate, userId, certPath, timestamp, path);
		this.pluginSigns = Collections.<SignatureRecord3.PluginSign> unmodifiableList(
								new ArrayList<SignatureRecord3.PluginSign>(pluginSigns));
	}

	public List<SignatureRecord3.PluginSign> getPluginSigns() {
		return pluginSigns;
	}


}
