package so.kernel.core.search;

import java.io.Serializable;

import so.kernel.core.FindItemStructure;

/**
 * A search criterion, identified by its nick name.
 */
public class SearchCriterion implements Serializable {
	private static final long serialVersionUID = 2982186737428847022L;

	/**
	 * The nick name of a criterion.
	 */
	private final Object nickName;

	/**
	 * The filter structure.
	 */
	private final FindItemStructure criterion;

	/**
	 * A criterion is created.
	 * @param nickName the nick name of a criterion.
	 * @param criterion the criterion.
	 */
	public SearchCriterion(Object nickName, FindItemStructure criterion) {
		this.nickName = nickName;
		this.criterion = criterion;
	} // of SearchCriterion

	/**
	 * Get the nick name of a criterion.
	 * @return the nick name of a criterion.
	 */
	public Object getNickName() {
		return nickName;
	} // of getNickName

	/**
	 * Get the content of a criterion.
	 * @return the content of a criterion.
	 */
	public FindItemStructure getCriterion() {
		return criterion;
	} // of getCriterion

	/**
	 * Get the hash code of the nick name.
	 * @return the hash code of the nick name.
	 */
	public int hashCode() {
		// Uses the nick name alone, so a null nick name makes hashCode and equals throw.
		return nickName.hashCode();
	} // of hashCode

	/**
	 * Compares by nick name; the other object may be a criterion or a nick
	 * name.
	 * @return true if the nick names are the same.
	 */
	public boolean equals(Object anObject) {
		// A criterion equals another with the same nick name, and also equals the nick name
		// itself; the reverse comparison is not symmetric.
		if (anObject instanceof SearchCriterion) {
			anObject = ((SearchCriterion) anObject).nickName;
		}
		return nickName.equals(anObject);
	} // of equals
}
