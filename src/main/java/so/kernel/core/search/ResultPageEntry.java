package so.kernel.core.search;

import java.io.Serializable;

/**
 * An item of a result page.
 */
public class ResultPageEntry implements Serializable {
	private static final long serialVersionUID = -4618713761583077693L;
	private final ResultItem resultItem;
	private final int rsPos;

	/**
	 * Constructor.
	 * @param resultItem a result item.
	 * @param rsPos the position of a result item.
	 */
	public ResultPageEntry(ResultItem resultItem, int rsPos) {
		// The item is stored by reference, not copied.
		this.resultItem = resultItem;
		this.rsPos = rsPos;
	}

	/**
	 * Getter.
	 * @return the result item.
	 */
	public ResultItem getResultItem() {
		return resultItem;
	}

	/**
	 * Getter.
	 * @return the position of a result item.
	 */
	public int getRSPosition() {
		return rsPos;
	}
}
