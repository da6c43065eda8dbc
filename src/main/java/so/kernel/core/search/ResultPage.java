package so.kernel.core.search;

import java.io.Serializable;

/**
 * Container to store search result.
 */
public class ResultPage implements Serializable {
	private static final long serialVersionUID = -4461585536384706478L;
	private final ResultItem[] items;
	/**
	 * Positions are stored as given; nothing checks them against the number of items.
	 */
	private final int startedPos;
	private final int endedPos;

	/**
	 * Constructor.
	 * @param items the result items.
	 * @param startedPos started position.
	 * @param endedPos ended position.
	 */
	public ResultPage(ResultItem[] items, int startedPos, int endedPos) {
		// The array is copied on the way in and out so callers cannot change the page, though the
		// items are shared.
		this.items = (items != null ? items.clone() : null);
		this.startedPos = startedPos;
		this.endedPos = endedPos;
	} // of ResultPage

	/**
	 * Return the result items.
	 * @return the result items.
	 */
	public ResultItem[] getResultItems() {
		return (items != null ? items.clone() : null);
	} // of getResultItems

	/**
	 * Return the started position.
	 * @return the started position.
	 */
	public int getStartedRSPosition() {
		return startedPos;
	} // of getStartedRSPosition

	/**
	 * Return the ended position.
	 * @return the ended position.
	 */
	public int getEndedRSPosition() {
		return endedPos;
	} // of getEndedRSPosition
}
