/*
 * Keeps all 256 boxed Byte values so each byte maps to one shared instance.
 */
package so.kernel.core.db.pool;

/**
 * Pool of boxed byte values
 */
public final class BytePool {
	private static final Byte[] POOL_BYTE = new Byte[256];
	static {
		for (int i = 0; i < POOL_BYTE.length; i++)
			POOL_BYTE[i] = (byte) i;
	}

	private BytePool() {
	}

	public static Byte getByte(byte index) {
		// Masking maps negative bytes upward, so -1 reads slot 255.
		return POOL_BYTE[index & 0xff];
	}
}
