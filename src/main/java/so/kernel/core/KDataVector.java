package so.kernel.core;

import java.util.Enumeration;

/**
 * So native data structure container class.<br>
 * &nbsp;<br>
 * A so data workflow is a set of data fields which could be collected in structures and
 * understood as a tree. The root node is a so document which holds all data. In this semantic
 * Data (super class of DataSet, which is sigma or sigma like and DataField, the so data cell or so
 * elementary data item) is only container for values and substructures, but without any semantic of
 * real dataitems. All such extensions or changes come from other classes in the graph hierarchy.
 * Therefore its possible to build or decange data flow trees all at once or during workflow
 * execution.<br>
 * &nbsp;<br>
 * In so a information (or content) is realized in a data field (or cell) with name and owner.
 * Number of such levels is not limited. To create a track to a cell is achieved with a definiton
 * chain of getting DataFields in DataSet according to their names.
 * 
 * Example:  ds("document").ds("item").de("name")
 *
 */
public class KDataVector extends DataSet {

	private static final long serialVersionUID = -1432039935064149012L;

	public KDataVector() {
		super();
	}
	
	public KDataVector(String name) {
		super(name);
	}

	/**
	 * Adds Data to vector.
	 * @param aDataField Data to add.
	 */
	
	public void add(Data aDataField) {
		// Elements are named by their 1-based position, so the first added element gets name 1 and
		// the fifth gets 5; add only to the end, or names and positions drift apart.
		aDataField.setName(size() + 1);
		addData(aDataField);
	}

	/**
	 * D.Data structure so access method: get DataSet element numerated
	 * @param idx The number of element in the vector which starts by 1.
	 * @return The sub dataset value at the position <code>idx</code> - 1.
	 */

	public DataSet ds(int idx) {
		// Callers pass the 1-based position used as the element name; index 1 reads element 0. The
		// cast fails if that element is not a DataSet.
		return (DataSet) getDataAt(idx - 1);
	}

	/**
	 * D.Data structure so access method: get DataField element numerated
	 * @param idx The number of element in the vector which starts by 1.
	 * @return The element (field) value at the position <code>idx</code> - 1.
	 */

	public DataField de(int idx) {
		// Same 1-based mapping as ds(int); the cast fails if the element at that position is not a
		// DataField.
		return (DataField) getDataAt(idx - 1);
	}

	/**
	 * The tree clone enumeration implementation start
	 */
	
	protected Enumeration<Object> getTreeCloneEnumeration(boolean resolveDataLinks) {
		// The resolveDataLinks flag has no effect here; the enumeration yields the names of the
		// direct elements only.
		Enumeration<Data> _enum = basicElements();
		return new EnumerationImpl(_enum);
	}
	
	private static class EnumerationImpl implements Enumeration<Object> {
		
		private final Enumeration<Data> _enum;
		
		public EnumerationImpl(Enumeration<Data> _enum) {
			this._enum = _enum;
		}

		public boolean hasMoreElements() {
			return _enum.hasMoreElements();
		}

		public Object nextElement() {
			Data d = _enum.nextElement();
			// Yields the element name rather than the element itself.
			return d.getName();
		}
	}
	
	/**
	 * The tree clone enumeration implementation end
	 */
}
