package so.kernel.core.search;

/**
 * Command numbers used to communicate search results.
 */
public class SearchCmd {
	public static final int NEXT = 0x0001;

	public static final int STOP = 0x0002;

	public static final int DATA = 0x0011;

	public static final int FINISHED = 0x0012;

	public static final int OK = 0x1111;

	/**
	 * START is 0x111, so it differs from OK, which is 0x1111.
	 */
	public static final int START = 0x111;

}
