/*
 * Declares a map from int keys to int values, modelled on java.util.Map; keySet and values return
 * the primitive collection types, while entries carry int keys and values.
 */
package so.kernel.core.db.utl;

import java.util.Set;

public interface MapIntInt {
	int size();

	boolean isEmpty();

	boolean containsKey(int key);

	boolean containsValue(int value);

	int get(int key);

	void put(int key, int value);

	int remove(int key);

	void clear();

	SetInt keySet();

	CollectionInt values();

	Set<Entry> entrySet();

	public interface Entry {
		int getKey();

		int getValue();

		int setValue(int value);

		@Override
		boolean equals(Object o);

		@Override
		int hashCode();
	}
}
