/*
 * Declares an iterable sequence of entries addressed by int index, with range views, first and
 * last access and position lookup.
 */
package so.kernel.core.db.utl;

public interface BTree extends Iterable<BTree.Entry> {

	BTree subBTree(int fromIndex, int toIndex);

	BTree headBTree(int toIndex);

	BTree tailBTree(int fromIndex);

	Entry firstEntry();

	Entry lastEntry();

	Entry getEntry(int index);

	int indexOf(Entry e);

	int indexOf(Entry e, int fromIndex);

	void clear();

	boolean isEmpty();

	public interface Entry {
		/**
		 * This overloads Object.equals rather than overriding it.
		 */
		boolean equals(Entry other);
	}
}
