/*
 * Checked IOException subtype, with or without a message.
 */
package so.kernel.core.aref.db.fs;

import java.io.IOException;

public class ArefIOException extends IOException {

	public ArefIOException() {}

	public ArefIOException(String msg) {
		super(msg);
	}
}
