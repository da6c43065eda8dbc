/*
 * Path-carrying variant of SignatureRecord2, built with a certificate path and timestamp. Its Path
 * works as in ExternalSignatureRecord, but compact falls back to a SignatureRecord2, or to a
 * SignatureRecord3 when this record is a SignatureRecordPlugin.
 */
package so.kernel.core.notary;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CertPath;
import java.security.cert.X509Certificate;
import java.util.Date;

import so.kernel.core.notary.dom.SignDocument;

public class ExternalSignatureRecord2 extends SignatureRecord2
							   implements PathSignatureRecord {

	private static final long serialVersionUID = -1016885387258250050L;
	private final Path path = new Path();
	
	ExternalSignatureRecord2(SignatureRecord2 record, 
							String userName,
							String fullName,
							BigInteger serverId) {
		super(record);
		// The new path starts with a single UserInfo for this record's user id, so the first
		// compact already returns a plain record.
		path.add(new UserInfo(getUserId(), userName, fullName, serverId));
	}
			
	
	ExternalSignatureRecord2(SignDocument signDocList, 
							X509Certificate certificate,
							int userId,
							CertPath certPath,
							Date timestamp,
							Path path) throws IOException {
		super(signDocList, certificate, userId, certPath, timestamp);
		int len = path.size();
		for (int i=0; i<len; i++) {
			this.path.add(path.get(i));
		}
	}
	
	ExternalSignatureRecord2(byte[] soSignDocList, 
							X509Certificate certificate,
							int userId,
							CertPath certPath,
							Date timestamp,
							Path path) throws IOException {
		super(soSignDocList, certificate, userId, certPath, timestamp);
		int len = path.size();
		for (int i=0; i<len; i++) {
			this.path.add(path.get(i));
		}
	}

	public Path getPath() {
		return path;
	}

	@Override
	protected SignatureRecord compact() {
		SignatureRecord2 rval = this;
		if (path.size() <= 1) {
			// only one path entry left: fall back to a plain record, with any plugin signatures.
			rval = this instanceof SignatureRecordPlugin ? new SignatureRecord3(this) : new SignatureRecord2(this);
		} else {
			path.remove();
		}
		return rval;
	}

	@Override
	protected SignatureRecord expand(UserInfo info) {
		SignatureRecord2 rval = this;
		if (info != null) {
			Info last = path.getLast();
			if (last instanceof UserInfo && info.equals(last)) {
				rval = (SignatureRecord2) compact();
			} else {
				path.add(info);
			}
		}
		return rval;
	}

	@Override
	protected SignatureRecord expand(BigInteger serverId, Info info) {
		SignatureRecord rval = this;
		Info last = path.getLast();
		// serverId must be non-null and the path non-empty, since getLast throws on an empty list.
		// For example, if the last entry is a UserInfo for server 7, expand(7, info) pops it and
		// ignores info.
		if (last instanceof UserInfo && serverId.equals(((UserInfo) last).getServerId())) {
			// the same binder chain.
			rval = (SignatureRecord2) compact();
		} else {
			if (info != null) { 
				path.add(info);
			}
		}
		return rval;
	}

}
