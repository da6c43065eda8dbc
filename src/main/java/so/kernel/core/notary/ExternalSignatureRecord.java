/*
 * Signature record with a Path of Info entries that works as a stack. expand pushes an entry,
 * except that a UserInfo equal to the last entry, or a server id matching the last UserInfo's,
 * makes it call compact instead. compact pops the last entry, or, when at most one entry is left,
 * returns a plain SignatureRecord built from this record in its place.
 */
package so.kernel.core.notary;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;

import so.kernel.core.notary.dom.SignDocument;

public class ExternalSignatureRecord extends SignatureRecord
							  implements PathSignatureRecord {

	private static final long serialVersionUID = -2016885387258250050L;
	private final Path path = new Path();
	
	ExternalSignatureRecord(SignDocument signDocList, 
							X509Certificate certificate,
							int userId,
							Path path) throws IOException {
		// The entries are added one by one to this record's own Path, so later changes to the
		// caller's Path do not alter it, though the Info objects themselves are shared.
		super(signDocList, certificate, userId);
		int len = path.size();
		for (int i=0; i<len; i++) {
			this.path.add(path.get(i));
		}
	}
	
	ExternalSignatureRecord(byte[] soSignDocList, 
							X509Certificate certificate,
							int userId,
							Path path) throws IOException {
		super(soSignDocList, certificate, userId);
		int len = path.size();
		for (int i=0; i<len; i++) {
			this.path.add(path.get(i));
		}
	}

	ExternalSignatureRecord(SignatureRecord record, 
							String userName,
							String fullName,
							BigInteger serverId) {
		super(record);
		path.add(new UserInfo(getUserId(), userName, fullName, serverId));
	}

	public Path getPath() {
		return path;
	}

	@Override
	protected SignatureRecord compact() {
		SignatureRecord rval = this;
		if (path.size() <= 1) {
			// only one path entry left: fall back to a plain record.
			rval = new SignatureRecord(this);
		} else {
			path.remove();
		}
		return rval;
	}

	@Override
	protected SignatureRecord expand(UserInfo info) {
		SignatureRecord rval = this;
		if (info != null) {
			Info last = path.getLast();
			if (last instanceof UserInfo && info.equals(last)) {
				rval = compact();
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
		if (last instanceof UserInfo && serverId.equals(((UserInfo) last).getServerId())) {
			// the same binder chain.
			rval = compact();
		} else {
			if (info != null) { 
				path.add(info);
			}
		}
		return rval;
	}
	
}
