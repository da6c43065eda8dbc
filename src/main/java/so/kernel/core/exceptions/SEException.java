/*
 * Remote exception carrying a byte array, which each constructor and the getter route through
 * ArrayUtil.cloneArray on the way in and out.
 */
package so.kernel.core.exceptions;

import java.rmi.RemoteException;

import so.util.ArrayUtil;

public class SEException extends RemoteException {

    private final byte[] wildcard;

    /**
     * Builds the exception with no message or cause, keeping only the array.
     */
    public SEException(byte[] wildcard) {
        super();
        this.wildcard = ArrayUtil.cloneArray(wildcard);
    }

    public SEException(byte[] wildcard, String msg) {
        super(msg);
        this.wildcard = ArrayUtil.cloneArray(wildcard);
    }

    public SEException(byte[] wildcard, String msg, Throwable cause) {
        super(msg, cause);
        this.wildcard = ArrayUtil.cloneArray(wildcard);
    }

    public byte[] getWildcard() {
        return ArrayUtil.cloneArray(wildcard);
    }
}
