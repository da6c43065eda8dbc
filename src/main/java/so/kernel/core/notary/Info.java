/*
 * Abstract serializable base for the entries stored in a Path.
 */
package so.kernel.core.notary;

import java.io.Serializable;

public abstract class Info implements Serializable {

	private static final long serialVersionUID = -2016885387258271050L;

	protected Info() {
	}
	
}
