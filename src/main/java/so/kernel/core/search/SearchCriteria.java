package so.kernel.core.search;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import so.kernel.core.FindOperation;
import so.util.collections.EnumerationIter;

/**
 * The set of criteria use for found data.
 */
public class SearchCriteria implements Serializable {
	private static final long serialVersionUID = 4393195476660889133L;
	/** The real criteria. */
	private final Map<Object, SearchCriterion> elements = new HashMap<Object, SearchCriterion>();
	/** The id of find operation that has been dispatched. */
	private Integer findOperationId = null;

	/**
	 * Constructor.
	 */
	public SearchCriteria() {
	} // of SearchCriteria

	/**
	 * Constructor for the given find operation.
	 * @param fo the find operation, or null for the default one.
	 */
	public SearchCriteria(FindOperation fo) {
		this();
		if (fo != null) {
			// No find operation leaves the id null, which isDefaultFindOperation reports as the
			// default.
			findOperationId = fo.getID();
		}
	} // of SearchCriteria

	/**
	 * Add a criterion.
	 * @param criterion added criterion.
	 */
	public void addCriterion(SearchCriterion criterion) {
		// Criteria are keyed by nick name, so adding one with an existing nick name replaces the
		// earlier one.
		elements.put(criterion.getNickName(), criterion);
	} // of addCriterion

	/**
	 * Get a criterion.
	 * @param nickName nick name of a criterion.
	 * @return a criterion.
	 */
	public SearchCriterion getCriterion(Object nickName) {
		return elements.get(nickName);
	} // of getCriterion

	/**
	 * Get the nicknames in the search criteria set.
	 * @return the nicknames of the search criteria set.
	 */
	public Enumeration<Object> criteriaNickNames() {
		// The enumeration is backed by the live key set of the map.
		return new EnumerationIter(elements.keySet().iterator());
	} // of criteriaNickNames

	/**
	 * Get the criterions in the search criteria set.
	 * @return the values were add into the search criteria set.
	 */
	public Collection<SearchCriterion> criteria() {
		return elements.values();
	} // of criteria

	/**
	 * @return true if no find operation id was given, meaning the default
	 * find operation is used.
	 */
	public boolean isDefaultFindOperation() {
		return findOperationId == null;
	} // of isDefaultFindOperation

	/**
	 * Get the id of find operation that has been used.
	 * @return the id of find operation that has been used.
	 */
	public Integer getFindOperationId() {
		return findOperationId;
	} // of getFindOperationId
}
