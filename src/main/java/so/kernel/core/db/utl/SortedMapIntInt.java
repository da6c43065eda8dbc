/*
 * Adds key-ordered range views and first and last keys to MapIntInt.
 */
package so.kernel.core.db.utl;

public interface SortedMapIntInt extends MapIntInt {
	SortedMapIntInt subMap(int fromKey, int toKey);

	SortedMapIntInt headMap(int toKey);

	SortedMapIntInt tailMap(int fromKey);

	int firstKey();

	int lastKey();
}
