/*
 * Returns shared boxed Integer instances for 0 to 999 and ordinarily boxed values otherwise.
 */
package so.kernel.core.db.pool;

/**
 * Pool for boxing integers
 */
public final class IntegerPool {
	private static final int MAX_POOL_INT = 1000;
	private static final Integer[] POOL_INT = new Integer[MAX_POOL_INT];
	static {
		for (int i = 0; i < POOL_INT.length; i++)
			POOL_INT[i] = i;
	}

	private IntegerPool() {
	}

	public static Integer getInteger(int index) {
		if (index < 0 || index >= MAX_POOL_INT)
			return index;
		return POOL_INT[index];
	}
}
