/*
 * Declares a collection of primitive int values, modelled on java.util.Collection without boxing.
 */
package so.kernel.core.db.utl;

public interface CollectionInt {
	int size();

	boolean isEmpty();

	boolean contains(int value);

	IteratorInt iterator();

	int[] toArray();

	int[] toArray(int[] a);

	boolean add(int value);

	boolean remove(int value);

	void clear();
}
